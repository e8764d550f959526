package com.callera.tefillin

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object Logic {
    val HM = DateTimeFormatter.ofPattern("HH:mm")

    fun day(p: Prefs, d: LocalDate = LocalDate.now()): Day {
        // If no sunset is computed, 18:00 in the system zone is used, so later comparisons always
        // have a sunset.
        val sunset = Sun.sunset(d, p.lat, p.lon) ?: d.atTime(18, 0).atZone(ZoneId.systemDefault())
        val kind = Luach.kind(d)
        val mis = Sun.misheyakir(d, p.lat, p.lon)
        return Day(d, kind, sunset, mis)
    }

    fun skip(p: Prefs, k: DayKind): Boolean = k.off || (k.moed && !p.moedOn)

    /**
     * Misheyakir is used only when the fixed morning time is off and misheyakir exists.
     */
    fun morningStart(p: Prefs, d: Day): ZonedDateTime =
        if (!p.morningOn && d.misheyakir != null) d.misheyakir else d.date.atTime(p.morning).atZone(d.sunset.zone)

    /** פתיחת חלון הנעילה לפי הגדרות; null = לא לנעול היום. */
    fun lockStart(p: Prefs, d: Day): ZonedDateTime? {
        val opts = mutableListOf<ZonedDateTime>()
        if (p.lockMorning && !d.kind.av) opts.add(morningStart(p, d))
        if (p.lockSunset) opts.add(d.sunset.minusMinutes(p.before.toLong()))
        // Earliest of the enabled starts. Null when neither is enabled, or on Tisha b'Av with only
        // the morning lock on.
        return opts.minOrNull()
    }

    /** הרשאת "מעל מסכים אחרים" זמינה? */
    fun canOverlay(c: Context): Boolean = Settings.canDrawOverlays(c)

    /** תזכורות מדויקות זמינות? */
    fun canExact(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    // ---------- מצב נעילה חזקה ----------

    /** חלון הנעילה הנוקשה של היום: משעת ההתחלה ועד strictMin דקות אחרי-כן או השקיעה (המוקדם).
     *  null אם אין חלון היום. */
    fun strictWindow(p: Prefs, d: Day): Pair<ZonedDateTime, ZonedDateTime>? {
        if (!p.strictOn || skip(p, d.kind) || d.kind.av) return null
        val from = d.date.atTime(p.strictStart).atZone(d.sunset.zone)
        // Capped at sunset. If strictStart is at or after sunset, to <= from and there is no
        // window.
        val to = from.plusMinutes(p.strictMin.toLong()).let { minOf(it, d.sunset) }
        return if (to.isAfter(from)) from to to else null
    }

    fun strictEnd(c: Context, now: ZonedDateTime = ZonedDateTime.now()): ZonedDateTime? {
        val p = Prefs(c)
        val w = strictWindow(p, day(p, now.toLocalDate())) ?: return null
        // Half-open window: locked from the first instant up to, but not including, the end.
        return if (!now.isBefore(w.first) && now.isBefore(w.second)) w.second else null
    }

    fun strictActive(c: Context, now: ZonedDateTime = ZonedDateTime.now()): Boolean =
        strictEnd(c, now) != null

    /** האם המסך *אמור* להיות נעול עכשיו? */
    fun lockWanted(c: Context, now: ZonedDateTime = ZonedDateTime.now()): Boolean {
        val p = Prefs(c)
        // The strict window overrides consent, the done mark, snooze and sunset.
        if (strictActive(c, now)) {
            // חלון נוקשה: נעול אלא אם נפתח מוקדם עד תום החלון (strictPause)
            return now.toInstant().toEpochMilli() >= p.strictPause
        }
        if (!p.lockConsent || (!p.lockMorning && !p.lockSunset)) return false
        val d = day(p, now.toLocalDate())
        if (skip(p, d.kind) || p.done(d.date) != null || !now.isBefore(d.sunset)) return false
        if (now.toInstant().toEpochMilli() < p.snoozeUntil) return false
        val start = lockStart(p, d) ?: return false
        return !now.isBefore(start)
    }

    /** פתיחה-מוקדמת בחלון נוקשה. */
    fun strictOpenEarly(c: Context) {
        val end = strictEnd(c) ?: return
        // Set before markDone so the pause covers the rest of the window. markDone still sees the
        // window active and keeps the lock, so it is stopped explicitly below.
        Prefs(c).strictPause = end.toInstant().toEpochMilli()
        markDone(c)   // מבטל התראות שכבר עלו
        LockService.stop(c)
        Scheduler.reschedule(c, false)
    }

    /** Today's strict window is active and was opened early: strictOpenEarly set the pause to its
     *  end (a one-minute emergency pause ends sooner). */
    fun strictOpened(c: Context, now: ZonedDateTime = ZonedDateTime.now()): Boolean {
        val end = strictEnd(c, now) ?: return false
        return Prefs(c).strictPause == end.toInstant().toEpochMilli()
    }

    /** SHA-256 של המחרוזת כ-hex. */
    fun sha(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        return d.joinToString("") { "%02x".format(it) }
    }

    fun markDone(c: Context) {
        val p = Prefs(c); val t = LocalDate.now()
        p.setDone(t, ZonedDateTime.now().format(HM))
        p.snoozeUntil = 0
        Notifs.cancelReminders(c)
        // בחלון נוקשה הנעילה לא נעצרת כאן
        if (!strictActive(c)) LockService.stop(c)
        Scheduler.reschedule(c, false)
    }

    fun left(ms: Long): String {
        // Rounded to the nearest minute, and negatives become 0. 5,430,000 ms → 90.5 → 91 → "1 שע׳
        // ו-31 דק׳". 0 ms gives "0 דק׳".
        val m = maxOf(0L, Math.round(ms / 60000.0))
        val h = m / 60; val mm = m % 60
        return (if (h > 0) "$h שע׳" + (if (mm > 0) " ו-" else "") else "") + (if (mm > 0 || h == 0L) "$mm דק׳" else "")
    }

    /** רצף ימי-אמת שהניחו תפיליים (דילוגים לא שוברים). */
    fun streak(p: Prefs): Int {
        var s = 0; var d = LocalDate.now()
        // An unmarked today does not break the streak. Counting starts from yesterday.
        if (p.done(d) == null) d = d.minusDays(1)
        // Capped at 400 steps including skipped days, so the loop always ends.
        for (i in 0 until 400) {
            if (skip(p, Luach.kind(d))) { d = d.minusDays(1); continue }
            if (p.done(d) == null) break
            s++; d = d.minusDays(1)
        }
        return s
    }
}
