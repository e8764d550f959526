package com.callera.tefillin;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int bg=0x7f040020, card=0x7f04002b, cream=0x7f04002c, gold=0x7f040035,
                gold_dark=0x7f040036, line=0x7f040039, muted=0x7f040046, ok=0x7f040049, urgent=0x7f040060;
    }
    public static final class drawable {
        private drawable() {}
        public static int btn_ghost=0x7f06005a, btn_gold=0x7f06005b, btn_red=0x7f060060, card=0x7f060061,
                day=0x7f060062, ic_launcher_fg=0x7f060069, ic_stat=0x7f06006a;
    }
    public static final class id {
        private id() {}
        public static int btn_before=0x7f070041, btn_city=0x7f070042, btn_done=0x7f070043, btn_gps=0x7f070044,
                btn_morning=0x7f070045, btn_noon=0x7f070046, btn_nusach=0x7f070047, btn_perm_alarm=0x7f070048,
                btn_perm_notif=0x7f070049, btn_perm_overlay=0x7f07004a, btn_preview=0x7f07004b,
                btn_strict_len=0x7f07004c, btn_strict_preview=0x7f07004d, btn_strict_start=0x7f07004e,
                btn_strict_unlock=0x7f07004f, lk_code=0x7f070079, lk_code_ok=0x7f07007a, lk_code_row=0x7f07007b,
                lk_done=0x7f07007c, lk_emergency=0x7f07007d, lk_friend=0x7f07007e, lk_hold=0x7f07007f,
                lk_msg=0x7f070080, lk_phone=0x7f070081, lk_photo=0x7f070082, lk_preview=0x7f070083,
                lk_read=0x7f070084, lk_shul=0x7f070085, lk_ss=0x7f070086, lk_sub=0x7f070087,
                lk_title=0x7f070088, root=0x7f07009c, sw_lock_morning=0x7f0700b7, sw_lock_sunset=0x7f0700b8,
                sw_moed=0x7f0700b9, sw_morning=0x7f0700ba, sw_noon=0x7f0700bb, sw_strict=0x7f0700bc,
                tv_date=0x7f0700d5, tv_perms=0x7f0700d6, tv_place=0x7f0700d7, tv_status=0x7f0700d8,
                tv_status_sub=0x7f0700d9, tv_streak=0x7f0700da, tv_strict=0x7f0700db, tv_times=0x7f0700dc,
                week=0x7f0700e5;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main=0x7f0a001c, lock_overlay=0x7f0a0020;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0b0000;
    }
    public static final class string {
        private string() {}
        public static int app_name=0x7f0c001c;
    }
    public static final class style {
        private style() {}
        public static int AppTheme=0x7f0d0005, Body=0x7f0d00a2, Card=0x7f0d00a3, Ghost=0x7f0d00a4,
                Gold=0x7f0d00a5, H2=0x7f0d00a6, Sw=0x7f0d00c2;
    }
}
