/*
 * Runs a foreground service that draws a full-screen opaque overlay above other apps and, once a
 * second, decides whether to show it, hide it or stop. onStartCommand may arm a 15-second preview,
 * enters the foreground, then starts the tick loop. tick picks between show and hide and refreshes
 * the texts through update. Each way out of the overlay goes through pause, strictPause,
 * Logic.markDone or Logic.strictOpenEarly, which write Prefs, and the first two also reschedule
 * and stop the service. All callbacks run on the main-looper handler, so the view, holdRunning and
 * the preview fields are only touched from one thread.
 */
package com.callera.tefillin

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.LocalDate
import java.time.ZonedDateTime

/**
 * שכבת הנעילה העליונה. מוסתרת בזמן שיחה ומאפשרת חיוג חירום.
 */
class LockService : Service() {

    /**
     * Set in onCreate, before any onStartCommand, and used only by show and hide.
     */
    private lateinit var wm: WindowManager
    /**
     * Non-null exactly while the overlay is attached: show returns early when it is set and hide
     * clears it, so at most one overlay exists.
     */
    private var view: View? = null
    /**
     * Hosts the tick loop, the hold countdown and the message timeouts; onStartCommand and
     * onDestroy clear all of its callbacks at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    // מצב תצוגה מקדימה (15 שניות)
    private var previewUntil = 0L
    /**
     * Read only while isPreview is true, where it makes strictEnd report a strict lock.
     */
    private var previewStrict = false

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
    }

    /**
     * A preview request opens a window of now + 15,000 ms, for example 1,000,000 to 1,015,000, and
     * drops any attached overlay so the next tick inflates a fresh one.
     */
    override fun onStartCommand(i: Intent?, f: Int, id: Int): Int {
        if (i?.getBooleanExtra(EXTRA_PREVIEW, false) == true) {
            previewUntil = System.currentTimeMillis() + 15_000
            previewStrict = i?.getBooleanExtra(EXTRA_STRICT, false) == true
            hide()
        }
        val notif = Notifs.lockNotification(this, isPreview(), Logic.strictEnd(this))
        // startForeground must follow startForegroundService; if it throws, or overlay permission
        // is missing, the service stops without asking to be restarted.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(11, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else startForeground(11, notif)
        } catch (e: Exception) { stopSelf(); return START_NOT_STICKY }
        if (!Logic.canOverlay(this)) { stopSelf(); return START_NOT_STICKY }
        // Clearing pending callbacks first keeps a repeated start from running two tick chains
        // side by side.
        handler.removeCallbacksAndMessages(null); tick()
        return START_STICKY
    }

    private fun isPreview() = previewUntil > System.currentTimeMillis()
    /**
     * During a strict preview the end is recomputed as now + strictMin on every call, so the
     * countdown never falls; outside preview a non-null value from Logic.strictEnd means a strict
     * lock is active.
     */
    private fun strictEnd(): ZonedDateTime? = if (isPreview())
        (if (previewStrict) ZonedDateTime.now().plusMinutes(Prefs(this).strictMin.toLong()) else null)
    else Logic.strictEnd(this)

    /**
     * Ringing, in-call and communication audio modes all count as a call, so the overlay also
     * steps aside for an incoming ring.
     */
    private fun inCall(): Boolean =
        (getSystemService(AUDIO_SERVICE) as AudioManager).mode.let { it == AudioManager.MODE_IN_COMMUNICATION || it == AudioManager.MODE_IN_CALL || it == AudioManager.MODE_RINGTONE }

    /**
     * Re-posts itself every 1000 ms until neither a preview nor Logic.lockWanted holds, then stops
     * the service.
     */
    private fun tick() {
        if (!isPreview() && !Logic.lockWanted(this)) { stopSelf(); return }
        val strict = strictEnd() != null
        // מסתירים בשיחה, ובנעילה מחייבת גם כשמסך הנוסח, המצלמה או בית הכנסת פתוח
        if (inCall() || (strict && (NusachActivity.shown || CameraActivity.shown || ShulActivity.shown))) hide() else show()
        // Runs after show, so a newly added view is filled within the same tick; while hidden,
        // view is null and update returns at once.
        update()
        handler.postDelayed({ tick() }, 1000)
    }

    /**
     * Rewrites every label on each tick, choosing between the strict layout and the normal one
     * that counts down to sunset.
     */
    private fun update() {
        val v = view ?: return
        val day = Logic.day(Prefs(this))
        val now = ZonedDateTime.now()
        val end = strictEnd(); val strict = end != null
        val title = v.findViewById<TextView>(R.id.lk_title)
        val sub = v.findViewById<TextView>(R.id.lk_sub)
        val ss = v.findViewById<TextView>(R.id.lk_ss)
        val done = v.findViewById<Button>(R.id.lk_done)
        val doneAt = Prefs(this).done(LocalDate.now())

        if (strict) {
            // Remaining time is the strict end minus now, in milliseconds, formatted by
            // Logic.left.
            val left = Logic.left(end!!.toInstant().toEpochMilli() - now.toInstant().toEpochMilli())
            title.text = "🔒 הטלפון נעול עד ${end.format(Logic.HM)}"
            ss.text = "נשארו $left · זה הזמן לתפילין"
            val hint = when (Prefs(this).strictUnlock) {
                "photo" -> "בחרת בנעילה מחייבת. אפשר לפתוח מוקדם רק בסרטון קצר עם התפילין – או בסוף הזמן."
                "shul" -> "בחרת בנעילה מחייבת. אפשר לפתוח מוקדם רק כשהטלפון בבית הכנסת ששמרת – או בסוף הזמן."
                "friend" -> "בחרת בנעילה מחייבת. אפשר לפתוח מוקדם רק בקוד מהחבר שבחרת – או בסוף הזמן."
                else -> "בחרת בנעילה מחייבת. \"הנחתי\" לא פותח מוקדם – רק סוף הזמן."
            }
            sub.text = "$hint לשנות או לבטל אפשר רק אחרי שהנעילה נגמרה."
            v.findViewById<View>(R.id.lk_photo).visibility = if (Prefs(this).strictUnlock == "photo") View.VISIBLE else View.GONE
            v.findViewById<View>(R.id.lk_shul).visibility = if (Prefs(this).strictUnlock == "shul") View.VISIBLE else View.GONE
            val friendBtn = v.findViewById<Button>(R.id.lk_friend)
            friendBtn.visibility = if (Prefs(this).strictUnlock == "friend") View.VISIBLE else View.GONE
            // Blocked when the friend hash is empty, which a successful code entry causes, or
            // after 5 wrong codes today.
            val blocked = Prefs(this).friendHash.isEmpty() || friendFails() >= 5
            friendBtn.isEnabled = !blocked
            friendBtn.text = when {
                Prefs(this).friendHash.isEmpty() -> "🤝 הקוד של החבר כבר נוצל – היום נפתח בסוף הזמן"
                friendFails() >= 5 -> "🤝 5 ניסיונות שגויים – היום נפתח בסוף הזמן"
                else -> "🤝 קוד מחבר – לפתוח"
            }
            // The code row is only ever hidden here, so an entry row the user opened stays visible
            // through the per-second refresh.
            if (Prefs(this).strictUnlock != "friend" || blocked)
                v.findViewById<View>(R.id.lk_code_row).visibility = View.GONE
            // Marking done does not unlock in strict mode; after marking, the button shows the
            // stored time and stays disabled.
            if (doneAt != null) { done.text = "✓ סומן ב-$doneAt · יישר כוח!"; done.isEnabled = false }
            else { done.text = "הנחתי תפילין ✓"; done.isEnabled = true }
            // The dial and hold controls are hidden in strict mode, and the hold touch listener
            // also ignores strict mode.
            v.findViewById<View>(R.id.lk_phone).visibility = View.GONE
            v.findViewById<View>(R.id.lk_hold).visibility = View.GONE
            v.findViewById<Button>(R.id.lk_read).text = "📖 הסדר והברכות"
        } else {
            title.text = "עוד לא הנחת תפילין היום"
            val left = Logic.left(day.sunset.toInstant().toEpochMilli() - now.toInstant().toEpochMilli())
            ss.text = "השקיעה היום ב-${day.sunset.format(Logic.HM)} · נשארו $left"
            sub.text = "המסך ייפתח כשתסמנו שהנחתם."
            done.text = "הנחתי תפילין ✓"; done.isEnabled = true
            v.findViewById<View>(R.id.lk_phone).visibility = View.VISIBLE
            v.findViewById<View>(R.id.lk_hold).visibility = View.VISIBLE
            v.findViewById<Button>(R.id.lk_read).text = "לפתוח את הסדר והברכות (20 דק׳)"
            // Hides every strict-only control so nothing from an earlier strict state remains.
            for (id in listOf(R.id.lk_photo, R.id.lk_shul, R.id.lk_friend, R.id.lk_code_row))
                v.findViewById<View>(id).visibility = View.GONE
        }
        v.findViewById<TextView>(R.id.lk_preview).visibility = if (isPreview()) View.VISIBLE else View.GONE
    }

    private fun show() {
        if (view != null) return
        // Inflated without a parent because the window manager becomes its root.
        val v = LayoutInflater.from(this).inflate(R.layout.lock_overlay, null)
        v.findViewById<View>(R.id.lk_done).setOnClickListener {
            // A strict preview only refreshes, a plain preview ends the service, and a real lock
            // records done through Logic.markDone.
            if (isPreview() && previewStrict) { update(); return@setOnClickListener }
            if (isPreview()) { stopSelf(); return@setOnClickListener }
            Logic.markDone(this); update()
        }
        v.findViewById<View>(R.id.lk_read).setOnClickListener {
            // In strict mode the text screen opens with no pause, and tick then hides the overlay
            // while NusachActivity.shown is set; otherwise a 20-minute pause comes first.
            if (strictEnd() != null) startActivity(Intent(this, NusachActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else { pause(20); startActivity(Intent(this, NusachActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        v.findViewById<View>(R.id.lk_photo).setOnClickListener {
            if (isPreview()) { msg("בניסיון רק מראים. בנעילה אמיתית נפתחת המצלמה."); return@setOnClickListener }
            startActivity(Intent(this, CameraActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        v.findViewById<View>(R.id.lk_shul).setOnClickListener {
            if (isPreview()) { msg("בניסיון רק מראים. בנעילה אמיתית נבדק אם הטלפון בבית הכנסת."); return@setOnClickListener }
            ShulActivity.open(this, false)
        }
        v.findViewById<View>(R.id.lk_friend).setOnClickListener {
            v.findViewById<View>(R.id.lk_code_row).visibility = View.VISIBLE
            v.findViewById<View>(R.id.lk_code).requestFocus()
        }
        v.findViewById<View>(R.id.lk_code_ok).setOnClickListener {
            val et = v.findViewById<EditText>(R.id.lk_code)
            // The field is cleared before any return, including the preview and blocked paths.
            val guess = et.text.toString(); et.setText("") // מנקה תמיד – לא ישאיר קוד בטקסט
            if (isPreview()) { msg("בניסיון רק מראים. בנעילה אמיתית הקוד של החבר פותח."); return@setOnClickListener }
            val prefs = Prefs(this)
            // Checks the blocking conditions again, because the button can be pressed before the
            // next refresh disables it.
            if (prefs.friendHash.isEmpty() || friendFails() >= 5) { update(); return@setOnClickListener }
            // Guesses shorter than 4 characters always fail; on success the hash is cleared, so
            // each friend code works once.
            if (guess.length >= 4 && Logic.sha(prefs.friendSalt + guess) == prefs.friendHash) {
                prefs.friendHash = ""; Logic.strictOpenEarly(this)
                return@setOnClickListener
            } else {
                // The count is stored as today's date, a colon and the count; a third wrong guess
                // stores 3 and reports 2 tries left.
                val n = friendFails() + 1
                prefs.friendFails = LocalDate.now().toString() + ":" + n
                msg(if (n >= 5) "5 ניסיונות שגויים. היום הטלפון ייפתח בסוף הזמן." else "הקוד לא נכון. נשארו ${5 - n} ניסיונות היום.")
            }
            update()
        }
        v.findViewById<View>(R.id.lk_emergency).setOnClickListener {
            // In strict mode an emergency gives only a one-minute strictPause, otherwise a
            // 15-minute snooze; the dialer opens with the number filled in but does not place the
            // call.
            if (strictEnd() != null) strictPause() else pause(15) // 112 תמיד פתוח
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        v.findViewById<View>(R.id.lk_phone).setOnClickListener {
            pause(15)
            startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        // לחיצה ארוכה 3 שניות
        val hold = v.findViewById<TextView>(R.id.lk_hold)
        // Kept so the label can be restored after a release or a finished countdown.
        val holdLabel = hold.text
        // Posted on ACTION_DOWN: it shows 3, 2 and 1 one second apart, and the fourth run, with
        // left at 0, starts a 30-minute pause, so the button must be held about three seconds.
        val holdCounter = object : Runnable {
            var left = 3
            override fun run() {
                // Makes any run still queued after release a no-op.
                if (!holdRunning) return
                if (left <= 0) { holdRunning = false; hold.text = holdLabel; pause(30); return }
                hold.text = "ממשיכים להחזיק… $left"; left--; handler.postDelayed(this, 1000)
            }
        }
        // Consumes every event; while a strict lock is active it returns true without starting the
        // countdown.
        hold.setOnTouchListener { _, ev ->
            if (strictEnd() != null) true else when (ev.actionMasked) { // לנעילה אין דרך לבטל
                MotionEvent.ACTION_DOWN -> {
                    // Keeps parent views from taking over the gesture, which would send
                    // ACTION_CANCEL and reset the countdown.
                    hold.parent.requestDisallowInterceptTouchEvent(true)
                    holdRunning = true; holdCounter.left = 3; handler.post(holdCounter)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    holdRunning = false; handler.removeCallbacks(holdCounter); hold.text = holdLabel
                    true
                }
                else -> true
            }
        }

        // FLAG_NOT_FOCUSABLE is not set, so the overlay can take focus and the code field can get
        // the keyboard; the screen stays on while it is shown.
        val flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.OPAQUE)
        // Resizes the overlay so the code field stays above the keyboard.
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        // view is assigned only after addView succeeds; if adding fails, the service stops.
        try { wm.addView(v, lp); view = v } catch (e: Exception) { stopSelf() }
    }

    private val hideMsg = Runnable { view?.findViewById<TextView>(R.id.lk_msg)?.visibility = View.GONE }

    private fun msg(t: String) {
        // Shows the text for 6 seconds; a newer message drops the older one's pending hide.
        view?.findViewById<TextView>(R.id.lk_msg)?.also {
            it.text = t; it.visibility = View.VISIBLE
            handler.removeCallbacks(hideMsg); handler.postDelayed(hideMsg, 6000)
        }
    }
    /**
     * Shared by the hold counter and the touch listener so a release can stop a queued countdown
     * run.
     */
    private var holdRunning = false

    /**
     * Counts only when the stored date is today, so the limit resets each day; a malformed value
     * counts as 0.
     */
    private fun friendFails(): Int {
        val s = Prefs(this).friendFails.split(":")
        return if (s.size == 2 && s[0] == LocalDate.now().toString()) s[1].toIntOrNull() ?: 0 else 0
    }

    /**
     * Errors from removeView are ignored, and view is always cleared so show can attach the
     * overlay again.
     */
    private fun hide() { view?.let { try { wm.removeView(it) } catch (e: Exception) {} }; view = null }

    /**
     * Sets snoozeUntil in epoch milliseconds, for example now + 1,200,000 for 20 minutes; a
     * preview stops without writing Prefs.
     */
    private fun pause(min: Int) {
        if (isPreview()) { stopSelf(); return } // תצוגה מקדימה לא משהה מעקב/מתזמן
        Prefs(this).snoozeUntil = System.currentTimeMillis() + min * 60_000L
        Scheduler.reschedule(this, false); stopSelf()
    }

    /**
     * Writes now + 60,000 ms to strictPause, and a preview just stops.
     */
    private fun strictPause() { // השהיה של דקה בנעילה מחייבת
        if (isPreview()) { stopSelf(); return }
        Prefs(this).strictPause = System.currentTimeMillis() + 60_000
        Scheduler.reschedule(this, false); stopSelf()
    }

    /**
     * Clears the handler before hide so no queued tick can show the overlay again after removal.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); hide(); super.onDestroy() }
    override fun onBind(i: Intent?): IBinder? = null

    companion object {
        /**
         * Read back in onStartCommand; omitted extras default to false.
         */
        const val EXTRA_PREVIEW = "preview"; const val EXTRA_STRICT = "strict"
        /**
         * Any exception from startForegroundService is swallowed, so callers get no signal of
         * failure.
         */
        fun start(c: Context, preview: Boolean = false, strict: Boolean = false) {
            try { c.startForegroundService(Intent(c, LockService::class.java).putExtra(EXTRA_PREVIEW, preview).putExtra(EXTRA_STRICT, strict)) } catch (e: Exception) {}
        }
        fun stop(c: Context) { c.stopService(Intent(c, LockService::class.java)) }
    }
}
