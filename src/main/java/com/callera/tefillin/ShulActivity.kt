/*
 * Shows a full-screen location check that either opens the strict lock after an unbroken stay near
 * a saved place, or records a precise point for a new place. Location fixes arrive through onFix,
 * which only updates shared fields (dwell timestamps, the last check result, the best save-mode
 * fix). A one-second handler loop calls tick, which reads those fields, redraws the status and
 * progress, and decides when to open. Once done is set, both paths stop reacting and the screen
 * closes itself after a short delay.
 */
package com.callera.tefillin

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Confirms that the phone is at a saved synagogue before the strict lock opens.
 *
 * Two modes:
 *  • mode=unlock (strict active): opens after 3 minutes in a row inside a saved place.
 *    If there is no valid saved place yet, it does not open.
 *  • mode=save: captures the point for a new place (no time counted).
 *    Only a fresh, precise, non-mock fix is kept.
 */
class ShulActivity : ComponentActivity() {
    private lateinit var lm: LocationManager
    private val handler = Handler(Looper.getMainLooper())
    private var dwellStart = 0L          // 0 = not counting
    /**
     * Wall-clock time of the most recent Inside fix; tick compares it against now to detect a gap
     * that breaks the run.
     */
    private var lastInside = 0L
    /**
     * Latest Shul.check result; it stays null until the first unlock-mode fix, and tick picks its
     * status text from it.
     */
    private var lastCheck: Shul.Check? = null
    /**
     * Set when the lock opens, a place is saved, or the lock has already ended; onFix and tick
     * then return at once.
     */
    private var done = false
    /**
     * Prevents registering the listener twice and keeps tickSave silent until updates have
     * started.
     */
    private var listening = false

    private lateinit var statusTv: TextView
    private lateinit var detailTv: TextView
    private lateinit var bar: ProgressBar
    private lateinit var action: Button
    private var saveMode = false
    /**
     * Time listening began; tickSave offers saving only once at least 8 s have passed since then.
     */
    private var saveStarted = 0L
    /**
     * True while the latest save-mode fix was mocked; the next non-mock fix clears it.
     */
    private var mockSeen = false
    /**
     * The most accurate fresh fix so far in save mode; this is the point that askName stores.
     */
    private var best: Location? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Any other value, including a missing extra, selects unlock mode.
        saveMode = intent.getStringExtra(EXTRA_MODE) == MODE_SAVE
        lm = getSystemService(LocationManager::class.java)
        // Keeps the display from timing out while the user waits out the dwell.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        fun styledText(size: Float, color: Int, bold: Boolean = false): TextView {
            val v = TextView(this)
            v.textSize = size
            v.setTextColor(getColor(color))
            v.gravity = Gravity.CENTER
            if (bold) v.setTypeface(v.typeface, Typeface.BOLD)
            return v
        }

        val pad = 40
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_HORIZONTAL; setBackgroundColor(getColor(R.color.bg)); setPadding(pad, pad, pad, pad)
        }
        root.addView(styledText(64f, R.color.gold).apply { text = "🕍" })
        root.addView(styledText(22f, R.color.cream, bold = true).apply {
            text = if (saveMode) "לשמור את בית הכנסת שלי" else "אני בבית הכנסת"
            setPadding(0, 8, 0, 8)
        })
        root.addView(styledText(15f, R.color.muted).apply {
            text = if (saveMode)
                "עמדו בתוך בית הכנסת (או בפתח שלו). האפליקציה לוקחת את המיקום הכי מדויק שהיא מקבלת. מקום חדש נכנס לתוקף רק ממחר."
            else "השאירו את המסך הזה פתוח. אם הטלפון ליד בית כנסת ששמרתם 3 דקות ברצף – הנעילה נפתחת."
        })
        statusTv = styledText(18f, R.color.cream, bold = true).apply { setPadding(0, 36, 0, 8); text = "מחפש מיקום…" }
        detailTv = styledText(13f, R.color.muted)
        // A max of 1000 lets tick show progress in tenths of a percent of the required dwell.
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000; progress = 0
            visibility = if (saveMode) View.GONE else View.VISIBLE
        }
        action = Button(this, null, 0, R.style.Gold).apply {
            text = "📍 לשמור את המקום הזה"; visibility = View.GONE
            setOnClickListener { askName() }
        }
        val close = Button(this, null, 0, R.style.Ghost).apply {
            text = "→ חזרה"; setOnClickListener { finish() }
        }
        root.addView(statusTv); root.addView(detailTv)
        root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 36).apply { topMargin = 16 })
        root.addView(action)
        root.addView(close)
        root.addView(styledText(11f, R.color.muted).apply {
            text = "המיקום נבדק רק בטלפון. לא נשלח לשום שרת ולא נשמר – חוץ מבתי הכנסת שבחרתם לשמור."
            setPadding(0, 18, 0, 0)
        })
        setContentView(root)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Adds the system bar insets to the base padding, so on API 35 and newer the content
            // clears the status and navigation bars.
            root.setOnApplyWindowInsetsListener { v, ins ->
                val st = ins.getInsets(WindowInsets.Type.systemBars())
                v.setPadding(pad + st.left, pad + st.top, pad + st.right, pad + st.bottom); ins
            }
        }

        val p = Prefs(this)
        // Save mode skips these checks. Unlock mode stops here, without listening or a tick loop,
        // if there is nothing to open or no valid place to check against.
        when {
            saveMode -> Unit
            !Logic.strictActive(this) || p.strictUnlock != "shul" || Logic.strictOpened(this) -> {
                status("הנעילה המחייבת לא פעילה עכשיו – אין מה לפתוח.", bad = true)
                bar.visibility = View.GONE; return
            }
            Shul.list(p).none { it.valid() } -> {
                status("אין עדיין בית כנסת שמור ותקף. הטלפון ייפתח בסוף הזמן.", bad = true)
                detailTv.text = "אחרי הנעילה: בהגדרות ← \"איך הטלפון נפתח\" ← שמירת בית כנסת. מקום חדש תקף ממחר."
                bar.visibility = View.GONE; return
            }
        }

        // A debug build with a test location set replaces real fixes; returning skips the
        // permission request and the loop below, because fakeFixes posts its own tick loop.
        if (debug && p.testLoc.isNotEmpty()) { fakeFixes(); return }
        if (hasFine()) startListening() else askLoc.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        // The tick loop starts even while the permission prompt is still open; tick shows
        // "searching" only once listening is true. onDestroy removes it.
        handler.post(object : Runnable { override fun run() { tick(); handler.postDelayed(this, 1000) } })
    }

    override fun onResume() { super.onResume(); shown = true }
    override fun onPause()  { super.onPause();  shown = false }
    /**
     * Clearing all callbacks also cancels the tick loop, any provider retry, the fake feed and a
     * pending delayed finish.
     */
    override fun onDestroy() { stopListening(); handler.removeCallbacksAndMessages(null); super.onDestroy() }

    private val debug: Boolean get() = applicationInfo.flags and
        android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

    /** Debug-only: feeds the test location from prefs once a second. */
    private fun fakeFixes() {
        // testLoc is read as "lat,lon,accuracy[,mock]", for example "32.1,34.8,12" gives a 12 m
        // fix. It is re-read every second, so editing the pref changes the feed live.
        listening = true
        saveStarted = System.currentTimeMillis() // simulated flow starts now
        handler.post(object : Runnable {
            override fun run() {
                if (done || isDestroyed) return
                val parts = Prefs(this@ShulActivity).testLoc.split(",")
                if (parts.size >= 3) onFix(Location("test").apply {
                    latitude = parts[0].toDouble(); longitude = parts[1].toDouble()
                    accuracy  = parts[2].toFloat(); time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    // Marks the fix as mock the way the platform does: isMock on API 31+,
                    // otherwise the mockLocation extra.
                    if (parts.getOrNull(3) == "mock") {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock = true
                        else extras = Bundle().apply {
                            putBoolean("mockLocation", true)
                        }
                    }
                })
                handler.postDelayed(this, 1000)
            }
        })
        handler.post(object : Runnable { override fun run() { tick(); handler.postDelayed(this, 1000) } })
    }

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     * Only a fine-location grant starts listening; coarse alone ends in an error status.
     */
    private val askLoc = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r[Manifest.permission.ACCESS_FINE_LOCATION] == true) startListening()
        else status(if (saveMode) "בלי הרשאת מיקום מדויק אי אפשר לשמור בית כנסת."
            else "בלי הרשאת מיקום מדויק אי אפשר לפתוח לפי בית כנסת. הטלפון ייפתח בסוף הזמן.", bad = true)
    }

    /**
     * One shared listener for every provider, so a single removeUpdates call stops all of them.
     */
    private val listener = LocationListener { onFix(it) }

    private fun hasFine() = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED

    private fun status(s: String, bad: Boolean = false) {
        // The isInitialized guard lets status log before detailTv has been assigned.
        if (debug) Log.d("ShulTest", "$s | ${if (::detailTv.isInitialized) detailTv.text else ""}")
        statusTv.text = s
        statusTv.setTextColor(getColor(if (bad) R.color.urgent else R.color.cream))
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun startListening() {
        if (!hasFine() || listening) return
        val providers = buildList {
            // fused first where available, then gps and network; only enabled providers are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                "fused" in lm.allProviders) add("fused")
            add("gps"); add("network")
        }.filter { runCatching { lm.isProviderEnabled(it) }.getOrElse { false } }
        if (providers.isEmpty()) {
            status("המיקום בטלפון כבוי.", bad = true)
            detailTv.text = "הדליקו \"מיקום\" מהתפריט העליון (מושכים מלמעלה למטה), ואז חוזרים לכאן."
            // Retries every 3 s until some provider is on; the retry runs on the handler, so
            // onDestroy cancels it.
            handler.postDelayed({ startListening() }, 3000); return
        }
        // Requests a fix at most every 1 s with no minimum distance. A provider that fails to
        // register is skipped without affecting the others.
        providers.forEach { runCatching { lm.requestLocationUpdates(it, 1000, 0f, listener, Looper.getMainLooper()) } }
        listening = true; saveStarted = System.currentTimeMillis()
    }

    private fun stopListening() { if (listening) runCatching { lm.removeUpdates(listener) }; listening = false }

    private fun onFix(l: Location) {
        if (done) return
        if (saveMode) {
            // Observation-only path: a coordinate is kept only if it is fresh,
            // precise and not mocked — no time is credited here.
            if (Shul.isMock(l)) { mockSeen = true; best = null; return }
            mockSeen = false
            if (Shul.ageMs(l) > Shul.MAX_AGE_MS || !l.hasAccuracy()) return
            // Only a strictly more precise fix replaces best: with best at 20 m, a new 20 m fix is
            // ignored and a 12 m fix replaces it.
            best?.let { if (l.accuracy >= it.accuracy) return }
            best = l; return
        }
        val c = Shul.check(this, l)
        lastCheck = c
        val now = System.currentTimeMillis()
        when (c) {
            is Shul.Check.Inside -> {                  // inside one particular place
                // dwellStart is kept across consecutive Inside fixes; only the first one starts
                // the run.
                if (dwellStart == 0L) dwellStart = now
                lastInside = now
            }
            is Shul.Check.Far, Shul.Check.Mock, Shul.Check.NoPlaces -> { dwellStart = 0L }
            else -> {}                                 // Weak/Old: the run is not reset
        }
    }

    private fun tick() {
        if (done) return
        if (saveMode) { tickSave(); return }
        val p = Prefs(this)
        // The strict lock is no longer active or is already open: nothing is left to wait for.
        if (!Logic.strictActive(this) || Logic.strictOpened(this)) {
            done = true; status("הנעילה כבר נגמרה ✓"); bar.visibility = View.GONE; stopListening(); return
        }
        val now = System.currentTimeMillis()
        // A break in the run: over 45 s with no inside fix resets it, and it starts over.
        if (dwellStart > 0 && now - lastInside > 45_000) dwellStart = 0L
        val needMs = if (debug && p.testDwell > 0) p.testDwell * 1000L else Shul.DWELL_MS
        val elapsed = if (dwellStart > 0) now - dwellStart else 0L
        // Example: needMs 180000 and elapsed 90000 give 90000·1000/180000 = 500, a half-full bar.
        bar.progress = ((elapsed * 1000) / needMs).toInt().coerceIn(0, 1000)

        when (val c = lastCheck) {
            null -> if (listening) { status("מחפש מיקום…"); detailTv.text = "בתוך בניין זה יכול לקחת חצי דקה. כדאי לעמוד ליד חלון." }
            is Shul.Check.Inside -> {
                // Remaining seconds, shown as m:ss; needMs 180000 and elapsed 65000 leave 115 s,
                // shown as "1:55".
                val left = ((needMs - elapsed) / 1000).coerceAtLeast(0)
                status("✓ ב${c.name}")
                detailTv.text = "נשארו ${left / 60}:${"%02d".format(left % 60)} – השאירו את המסך פתוח."
            }
            is Shul.Check.Weak -> {
                status("המיקום עוד לא מדויק (±${c.acc.toInt()} מ׳)")
                detailTv.text = "צריך דיוק של 50 מ׳ לפחות. כדאי לעמוד ליד חלון או בפתח."
            }
            is Shul.Check.Far -> {
                status("לא בבית הכנסת", bad = true)
                detailTv.text = "הכי קרוב: ${c.name} – ${c.meters.fmtM()} מכאן. צריך להיות עד 70 מ׳ ממנו."
            }
            Shul.Check.NoPlaces -> { status("אין בית כנסת שמור ותקף.", bad = true); detailTv.text = "" }
            Shul.Check.Old -> { status("מחכה למיקום עדכני…"); detailTv.text = "" }
            Shul.Check.Mock -> { status("זוהה מיקום מדומה – לא נחשב.", bad = true)
                detailTv.text = "כבו אפליקציות של זיוף מיקום." }
        }

        // 3 minutes inside (≥): open
        if (dwellStart > 0 && elapsed >= needMs) {
            done = true; stopListening()
            Logic.strictOpenEarly(this)
            bar.progress = 1000; status("✓ נפתח! תפילה נעימה 🙏")
            detailTv.text = "נרשם ברצף: הנחתי היום."
            handler.postDelayed({ finish() }, 2500)
        }
    }

    private fun tickSave() {
        if (!listening) return
        val l = best
        // Whole seconds since listening began, used both for the 8 s minimum and for the 60 s
        // hint.
        val elapsed = (System.currentTimeMillis() - saveStarted) / 1000
        if (mockSeen) {
            status("זוהה מיקום מדומה – אי אפשר לשמור.", bad = true)
            detailTv.text = "כבו אפליקציות של זיוף מיקום."
            action.visibility = View.GONE; return
        }
        if (l == null) {
            status("מחפש מיקום…"); detailTv.text = "בתוך בניין זה יכול לקחת חצי דקה."
            return
        }
        val acc = l.accuracy.toInt()
        // Because best only ever gets more precise, the save button stays visible once shown,
        // unless a mock fix clears best.
        if (l.accuracy <= Shul.SAVE_ACC && elapsed >= 8) {
            status("✓ נמצא מיקום מדויק (±$acc מ׳)")
            detailTv.text = "אפשר לשמור. ככל שמחכים קצת יותר – הדיוק משתפר."
            action.visibility = View.VISIBLE
        } else {
            status("משפר דיוק… (±$acc מ׳)")
            detailTv.text = if (elapsed > 60) "הדיוק לא מספיק (צריך 35 מ׳). נסו לעמוד בפתח או ליד חלון."
                else "רגע…"
        }
    }

    private fun askName() {
        // The point is captured when the dialog opens; fixes that arrive while it is open do not
        // change what gets saved.
        val l = best ?: return
        val inp = EditText(this).apply {
            hint = "שם (למשל: בית הכנסת הגדול)"; gravity = Gravity.CENTER; setSingleLine()
        }
        val wrap = LinearLayout(this).apply { setPadding(48, 16, 48, 0); addView(inp, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        AlertDialog.Builder(this)
            .setTitle("איך לקרוא למקום?")
            .setView(wrap)
            .setPositiveButton("לשמור") { _, _ ->
                Shul.add(this, l.latitude, l.longitude, inp.text.toString().trim())
                // done freezes the screen on the saved message before it closes 1.8 s later.
                done = true; stopListening()
                status("✓ נשמר. נכנס לתוקף ממחר.")
                detailTv.text = ""; action.visibility = View.GONE
                handler.postDelayed({ finish() }, 1800)
            }
            .setNegativeButton("ביטול", null)
            .show()
    }

    /**
     * Example: 1234 gives "1.2" kilometres; 850 gives "850" metres.
     */
    private fun Int.fmtM() = if (this >= 1000) "%.1f ק״מ".format(this / 1000.0) else "$this מ׳"

    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_SAVE = "save"
        /** True while the screen is in the foreground. */
        @Volatile var shown = false
        /** Opens the screen in save or unlock mode. */
        fun open(c: Context, save: Boolean) {
            // NEW_TASK lets callers without an activity context start this screen; the unlock
            // value is just any value other than MODE_SAVE.
            c.startActivity(Intent(c, ShulActivity::class.java)
                .putExtra(EXTRA_MODE, if (save) MODE_SAVE else "unlock")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
