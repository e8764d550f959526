/*
 * Runs the app's single settings-and-status screen. It shows today's state, the past week,
 * reminder times, the lock options and the strict-lock options, and it edits all of them. onCreate
 * inflates the layout and attaches every listener once through wire(). onResume then redraws at
 * once and every 30 seconds while the screen is visible. Each listener writes to the shared Prefs
 * and then calls saved(), which re-arms Scheduler and redraws, so the widgets always mirror stored
 * prefs rather than holding state of their own. draw() rewrites every widget from prefs with the
 * binding flag raised, so its own isChecked assignments never flow back into prefs. Turning any
 * lock on passes through a consent dialog. Strict settings refuse edits whenever
 * Logic.strictActive reports a running lock.
 */
package com.callera.tefillin

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.UUID

class MainActivity : Activity() {

    /**
     * Assigned in onCreate before wire() attaches any listener, and every listener and draw() read
     * it, so it is always initialised by the time they run.
     */
    private lateinit var prefs: Prefs
    /**
     * Bound to the main looper, so posted work can touch views directly. It carries the 30-second
     * redraw loop and the delayed screen opening from onCreate, and onPause clears both together.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True only while draw() runs. The switch listeners return early while it is set, so the
     * programmatic isChecked assignments in draw() do not write prefs or call saved(), which would
     * redraw again from inside draw().
     */
    private var binding = false

    /**
     * Generic shorthand for findViewById. T is taken from the call site, as in V<Switch>(id), so
     * asking for the wrong widget type fails with a cast error where the result is used.
     */
    private fun <T : View> V(id: Int): T = findViewById(id)

    // Fixed city list for choosing a place without location access.
    private val cities = listOf(
        Triple("ירושלים", 31.778, 35.235),
        Triple("תל אביב", 32.080, 34.780),
        Triple("חיפה", 32.790, 34.990),
        Triple("באר שבע", 31.250, 34.790),
        Triple("פתח תקווה", 32.090, 34.880),
        Triple("ראשון לציון", 31.970, 34.790),
        Triple("נתניה", 32.320, 34.850),
        Triple("אשדוד", 31.800, 34.650),
        Triple("אשקלון", 31.670, 34.570),
        Triple("בני ברק", 32.080, 34.830),
        Triple("מודיעין", 31.900, 35.000),
        Triple("בית שמש", 31.710, 35.000),
        Triple("רחובות", 31.890, 34.810),
        Triple("הרצליה", 32.170, 34.840),
        Triple("צפת", 32.965, 35.496),
        Triple("טבריה", 32.790, 35.530),
        Triple("אילת", 29.557, 34.952),
        Triple("חברון וקריית ארבע", 31.530, 35.100),
        Triple("שומרון", 32.300, 35.200),
        Triple("קריית שמונה", 33.200, 35.570),
        Triple("עפולה", 32.600, 35.290)
    )

    /**
     * Order matters here: prefs must exist before wire() and the extras below touch it. The first
     * draw happens in onResume, not here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        Notifs.channels(this)
        // From API 35 the layout can be drawn edge to edge. Padding the root by the system-bar
        // insets keeps content out from under the status and navigation bars, and the lambda
        // returns the insets unchanged so children still receive them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            V<View>(R.id.root).setOnApplyWindowInsetsListener { v, i ->
                val s = i.getInsets(WindowInsets.Type.systemBars())
                v.setPadding(s.left, s.top, s.right, s.bottom); i
            }
        }
        // Listeners are attached once per activity instance; draw() later only changes widget
        // values, never listeners.
        wire()
        // Debug-only hooks so test runs can set up state through intent extras.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 && intent.hasExtra("test_lon")) {
            // Reached only when test_lon is present; test_lat must then be present too, or the !!
            // throws. Values parse as plain decimals, e.g. "31.778".
            prefs.lat = intent.getStringExtra("test_lat")!!.toDouble()
            prefs.lon = intent.getStringExtra("test_lon")!!.toDouble()
            prefs.place = intent.getStringExtra("test_place") ?: "בדיקה"
        }
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 && intent.hasExtra("test_strict")) {
            // Expects "HH:mm,minutes", e.g. "06:30,45", which gives start 06:30 and 45 minutes. A
            // string without a comma fails the destructuring, and strictPause is reset to 0
            // alongside.
            val (s, dur) = intent.getStringExtra("test_strict")!!.split(",")
            prefs.strictStart = LocalTime.parse(s); prefs.strictMin = dur.toInt()
            prefs.strictOn = true; prefs.strictPause = 0L
        }
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Stored as given, with no check against the modes that draw() recognises. The friend
            // extra goes through setFriend, so only a salted hash is kept.
            intent.getStringExtra("test_unlock")?.let { prefs.strictUnlock = it }
            intent.getStringExtra("test_friend")?.let { setFriend(it) }
            intent.getStringExtra("test_worker")?.let { prefs.testWorker = it }
            intent.getStringExtra("test_image")?.let { prefs.testImage = it }
            // The extra is forwarded so CameraActivity sees the same flag.
            if (intent.getBooleanExtra("test_cam", false)) {  // open the camera screen directly
                startActivity(Intent(this, CameraActivity::class.java).putExtra("test_cam", true))
            }
            intent.getStringExtra("test_loc")?.let {  // test location value; "clear" empties it
                prefs.testLoc = if (it == "clear") "" else it
            }
            // The value must parse as an Int, or toInt throws.
            if (intent.hasExtra("test_dwell")) prefs.testDwell = intent.getStringExtra("test_dwell")!!.toInt()
            // Runs 800 ms later through the handler; if onPause runs first,
            // removeCallbacksAndMessages drops it. Only the exact value "save" passes true.
            intent.getStringExtra("test_open")?.let { mode ->  // open the shul screen after a short delay
                handler.postDelayed({ ShulActivity.open(this, mode == "save") }, 800)
            }
            intent.getStringExtra("test_shul")?.let { arg ->  // seed shuls: "lat,lon" or "clear"
                if (arg == "clear") prefs.shuls = ""
                else {
                    // Clearing first makes the seeded list hold exactly one shul, whatever was
                    // stored before.
                    prefs.shuls = ""
                    val (la, lo) = arg.split(",")
                    Shul.add(this, la.toDouble(), lo.toDouble(), "בית כנסת לבדיקה", true)
                }
            }
        }
        // From API 33 posting notifications needs a runtime grant. The answer for request code 1
        // only triggers a redraw in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Notifs.allowed(this))
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    /**
     * Every return to the screen re-arms the schedules, because permissions or the clock may have
     * changed while the app was away.
     */
    override fun onResume() {
        super.onResume()
        Scheduler.reschedule(this, true)  // re-arm schedules whenever the screen opens
        // Drawn once directly, then again by the runnable's first, undelayed run. The runnable
        // reposts itself every 30 s so the sunset countdown and lock state stay current.
        draw()
        handler.post(object : Runnable {
            override fun run() { draw(); handler.postDelayed(this, 30_000) }
        })
    }

    override fun onPause() {
        super.onPause()
        // Passing null removes every pending callback and message, which ends the redraw loop
        // while the screen is hidden.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The common commit step after a pref change: schedules are rebuilt from the new values and
     * the screen redrawn from them.
     */
    private fun saved() {
        Scheduler.reschedule(this, true)
        draw()
    }

    /**
     * Only attaches listeners; it reads no prefs except inside the handlers, so its position in
     * onCreate does not depend on stored state.
     */
    private fun wire() {
        // ---- Today
        V<Button>(R.id.btn_done).setOnClickListener {
            val today = LocalDate.now()
            // prefs.done(day) is non-null once a mark exists. Clearing goes through saved(), so
            // Scheduler runs again; marking goes through Logic.markDone and then only draw().
            if (prefs.done(today) != null) {      // second tap clears the mark
                prefs.setDone(today, null); saved()
            } else {
                Logic.markDone(this); draw()
                Toast.makeText(this, "יישר כוח!", Toast.LENGTH_SHORT).show()
            }
        }
        V<Button>(R.id.btn_nusach).setOnClickListener {
            startActivity(Intent(this, NusachActivity::class.java))
        }

        // ---- Location
        V<Button>(R.id.btn_city).setOnClickListener {
            // The dialog lists the names in list order, so `which` indexes the same Triple, and
            // name, latitude and longitude are written together.
            AlertDialog.Builder(this).setTitle("בחירת עיר")
                .setItems(cities.map { it.first }.toTypedArray()) { _, which ->
                    val c = cities[which]; prefs.place = c.first; prefs.lat = c.second; prefs.lon = c.third
                    saved()
                }.show()
        }
        V<Button>(R.id.btn_gps).setOnClickListener {
            // Coarse location is enough. If it is not yet granted, the answer comes back with
            // request code 2 in onRequestPermissionsResult, which calls locate() on a grant.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) locate()
            else requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 2)
        }

        // ---- Reminders
        fun bindSwitch(id: Int, set: (Boolean) -> Unit) {
            // Shared by the reminder and lock switches. During draw() the change is ignored;
            // otherwise the setter runs and saved() follows at once.
            V<Switch>(id).setOnCheckedChangeListener { _, on ->
                if (binding) return@setOnCheckedChangeListener
                set(on); saved()
            }
        }
        bindSwitch(R.id.sw_morning) { prefs.morningOn = it }
        bindSwitch(R.id.sw_noon) { prefs.noonOn = it }
        bindSwitch(R.id.sw_moed) { prefs.moedOn = it }

        V<Button>(R.id.btn_morning).setOnClickListener {
            // The picker opens on the stored time; pickTime stores the choice and calls saved().
            pickTime(prefs.morning) { prefs.morning = it }
        }
        V<Button>(R.id.btn_noon).setOnClickListener {
            pickTime(prefs.noon) { prefs.noon = it }
        }
        V<Button>(R.id.btn_before).setOnClickListener {
            // The chosen index maps back into this same array, so labels and values cannot drift
            // apart.
            val opts = intArrayOf(15, 20, 30, 45, 60, 90)
            AlertDialog.Builder(this).setTitle("כמה דקות לפני השקיעה?")
                .setItems(opts.map { "$it דקות" }.toTypedArray()) { _, i ->
                    prefs.before = opts[i]; saved()
                }.show()
        }

        // ---- Lock: turning a lock on goes through consent
        bindSwitch(R.id.sw_lock_morning) { on ->
            if (on) consent { prefs.lockMorning = true } else prefs.lockMorning = false
        }
        // For both lock switches, turning off writes false at once. Turning on goes through
        // consent(), which may only show a dialog. bindSwitch still calls saved() immediately, and
        // if the user cancels, draw() sets the switch back because the flag was never written.
        bindSwitch(R.id.sw_lock_sunset) { on ->
            if (on) consent { prefs.lockSunset = true } else prefs.lockSunset = false
        }

        // Opens the overlay grant screen for this package; draw() shows the result on the next
        // redraw.
        V<Button>(R.id.btn_perm_overlay).setOnClickListener {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
        }
        V<Button>(R.id.btn_perm_alarm).setOnClickListener {
            // The exact-alarm settings screen exists only from API 31; on older versions the tap
            // does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:$packageName")))
        }
        V<Button>(R.id.btn_perm_notif).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The rationale check is false both before the first request and after a permanent
                // denial. It is true after a single denial, and then no dialog is shown; the code
                // falls through to the settings screen instead.
                val canAsk = !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                if (canAsk && !Notifs.allowed(this))
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
            if (!Notifs.allowed(this))  // still not allowed: open the app's notification settings
                startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
        }
        V<Button>(R.id.btn_preview).setOnClickListener {
            // Without the overlay grant the user is sent to that settings screen; otherwise
            // LockService starts with the flag set.
            if (!Logic.canOverlay(this)) {
                Toast.makeText(this, "קודם צריך לאשר \"הצגה מעל אפליקציות אחרות\"", Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")))
            } else {
                LockService.start(this, true)
            }
        }

        // ---- Strict mode. Its settings can't be changed while the lock is active.
        V<Switch>(R.id.sw_strict).setOnCheckedChangeListener { _, on ->
            if (binding) return@setOnCheckedChangeListener
            // While a strict lock runs, the change is refused. locked() calls draw(), which resets
            // the switch to the stored strictOn.
            if (Logic.strictActive(this)) { locked(); return@setOnCheckedChangeListener }
            // Turning on defers to strictConsent(), which writes strictOn only on agreement.
            // Turning off asks first, and both "keep" and cancel redraw so the switch matches
            // prefs again.
            if (on) strictConsent()
            else AlertDialog.Builder(this)
                .setTitle("לבטל את הנעילה המחייבת?")
                .setMessage("מחר בבוקר הטלפון לא יינעל. אפשר להפעיל שוב מתי שרוצים.")
                .setPositiveButton("כן, לבטל") { _, _ -> prefs.strictOn = false; saved() }
                .setNegativeButton("להשאיר") { _, _ -> draw() }
                .setOnCancelListener { draw() }
                .show()
        }
        V<Button>(R.id.btn_strict_start).setOnClickListener {
            if (Logic.strictActive(this)) { locked(); return@setOnClickListener }
            // The previous start is kept so startsNowCheck can restore it. The new value is
            // written first, so the active-lock check sees the new timing.
            TimePickerDialog(this, { _, h, min ->
                val prev = prefs.strictStart
                prefs.strictStart = LocalTime.of(h, min)
                startsNowCheck { prefs.strictStart = prev }
            }, prefs.strictStart.hour, prefs.strictStart.minute, true).show()
        }
        V<Button>(R.id.btn_strict_len).setOnClickListener {
            if (Logic.strictActive(this)) { locked(); return@setOnClickListener }
            // Labels: below 60 shows minutes, 60 and 90 have their own words, and the else label
            // fits only 120, so any new value of 60 or more needs its own branch.
            val opts = intArrayOf(15, 20, 30, 45, 60, 90, 120)
            AlertDialog.Builder(this).setTitle("כמה זמן הטלפון יהיה נעול?")
                .setItems(opts.map { m ->
                    when { m < 60 -> "$m דקות"; m == 60 -> "שעה"; m == 90 -> "שעה וחצי"; else -> "שעתיים" }
                }.toTypedArray()) { _, i ->
                    val prev = prefs.strictMin
                    // Written before the check for the same reason as the start time, with the old
                    // value kept for undo.
                    prefs.strictMin = opts[i]
                    startsNowCheck { prefs.strictMin = prev }
                }.show()
        }
        V<Button>(R.id.btn_strict_unlock).setOnClickListener {
            if (Logic.strictActive(this)) { locked(); return@setOnClickListener }
            // The option order matches the indices in the when below.
            val opts = arrayOf(
                "⏳ רק בסוף הזמן (הכי מחייב)",
                "🎥 מוקדם – בסרטון קצר עם התפילין",
                "🤝 מוקדם – בקוד מחבר / חברותא",
                "🕍 מוקדם – כשאני בבית הכנסת")
            AlertDialog.Builder(this).setTitle("איך הטלפון נפתח?")
                .setItems(opts) { _, i ->
                    when (i) {
                        // "end" needs no consent, so it is stored at once. The other modes store
                        // their value only once their own dialog completes.
                        0 -> { prefs.strictUnlock = "end"; saved() }
                        1 -> photoConsent()
                        2 -> friendSetup()
                        3 -> shulConsent()
                    }
                }.show()
        }
        // Same overlay gate as the earlier preview, but LockService starts with a second true flag
        // as well.
        V<Button>(R.id.btn_strict_preview).setOnClickListener {
            if (!Logic.canOverlay(this)) {
                Toast.makeText(this, "קודם צריך לאשר \"הצגה מעל אפליקציות אחרות\"", Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")))
            } else LockService.start(this, true, true)
        }
    }

    /**
     * Agreeing stores "photo" and saves before the camera request, so the mode is set even if the
     * camera grant is then refused. Cancelling redraws to restore the unlock label.
     */
    private fun photoConsent() {
        AlertDialog.Builder(this).setTitle("פתיחה בסרטון קצר עם תפילין")
            .setMessage("בזמן הנעילה יופיע כפתור \"🎥 לצלם סרטון קצר ולפתוח\". המצלמה נפתחת בתוך האפליקציה (בלי גלריה) ומצלמת כ-4 שניות. מופיעים שני סימנים אקראיים ביד (למשל 2 אצבעות ואחר כך כף יד פתוחה) – עושים אותם בזמן הצילום, בסדר הזה, יחד עם התפילין של ראש ושל יד.\n" +
                "למה סרטון ולא תמונה? כדי להגביר את ההגנה: את הסימנים האקראיים אי אפשר להכין מראש, ולכן אי אפשר לפתוח בתמונה ישנה או בתמונה שמוצגת מטלפון אחר.\n\n" +
                "• כמה פריימים מהסרטון נשלחים לשרת של הכלים לבדיקה בבינה מלאכותית (Google Gemini), ונמחקים מיד. כלום לא נשמר – לא בטלפון ולא בשרת.\n" +
                "• הבדיקה לא בוודאות של 100%: לפעמים היא תטעה. אם לא עבר – מצלמים שוב (עד 6 ניסיונות ביום), או מחכים לסוף הזמן.\n" +
                "• צריך אינטרנט. בלי חיבור הטלפון נשאר נעול עד סוף הזמן.\n\n" +
                "לשם כך האפליקציה תבקש הרשאת מצלמה.")
            .setPositiveButton("מסכים") { _, _ ->
                prefs.strictUnlock = "photo"; saved()
                // Asked for only when it is missing. Request code 3 gets no special handling in
                // onRequestPermissionsResult beyond the redraw.
                if (checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED)
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 3)
            }
            .setNegativeButton("ביטול") { _, _ -> draw() }
            .show()
    }

    // ---- Shul unlock: presence near a saved shul
    private fun shulConsent() {
        // Once shul mode is chosen, the consent text is skipped and the list of saved shuls opens
        // directly.
        if (prefs.strictUnlock == "shul") { shulManage(); return }
        AlertDialog.Builder(this).setTitle("🕍 פתיחה בבית הכנסת")
            .setMessage("בזמן הנעילה יופיע כפתור \"🕍 אני בבית הכנסת – לפתוח\". אם הטלפון נמצא ליד בית כנסת ששמרת (עד 70 מ׳ ממנו) 3 דקות ברצף – הנעילה נפתחת ונרשם \"הנחתי\".\n\n" +
                "• שומרים עד 3 בתי כנסת, כשעומדים בהם. מקום חדש נכנס לתוקף רק ממחר, ואי אפשר לשנות בזמן הנעילה.\n" +
                "• מיקום מזויף (אפליקציות \"מיקום מדומה\") לא נחשב. אין פתיחה מרחוק.\n" +
                "• המיקום נבדק רק בטלפון ולא נשלח לשום שרת. לא צריך אינטרנט.\n" +
                "• בתוך בניין ה-GPS לפעמים חלש – כדאי לעמוד ליד חלון או בפתח.\n\n" +
                "לשם כך האפליקציה תבקש הרשאת מיקום מדויק – רק בזמן שהמסך שלה פתוח.")
            .setPositiveButton("מסכים") { _, _ -> prefs.strictUnlock = "shul"; saved(); shulManage() }
            .setNegativeButton("ביטול") { _, _ -> draw() }
            .show()
    }

    /**
     * Rows run one per saved shul, then an add row while fewer than 3 are stored. For example,
     * with two shuls, rows 0 and 1 delete and row 2 adds; with three, there is no add row, so
     * every index is a delete.
     */
    private fun shulManage() {
        val shuls = Shul.list(prefs)
        val today = LocalDate.now()
        val items = buildList {
            // A shul whose valid(today) is false is labelled as taking effect from tomorrow.
            shuls.forEach { add("🗑 ${it.name}${if (it.valid(today)) "" else " (תקף ממחר)"}") }
            if (shuls.size < Shul.MAX) add("📍 אני עכשיו בבית הכנסת – לשמור את המקום")
        }
        // The title counts saved shuls against the limit of 3 used for the add row.
        val title = if (shuls.isEmpty()) "עוד לא נשמר בית כנסת" else "בתי הכנסת שלי (${shuls.size}/${Shul.MAX})"
        AlertDialog.Builder(this).setTitle(title)
            .setItems(items.toTypedArray()) { _, i ->
                if (i < shuls.size) AlertDialog.Builder(this)
                    .setTitle("למחוק את \"${shuls[i].name}\"?")
                    .setPositiveButton("למחוק") { _, _ -> Shul.remove(this, i); draw() }
                    .setNegativeButton("לא", null).show()
                else {
                    // Any index past the shul rows can only be the add row, so ShulActivity opens
                    // with true.
                    ShulActivity.open(this, true)
                }
            }
            .setNegativeButton("סגירה") { _, _ -> draw() }
            .show()
    }

    // ---- Friend code unlock
    private fun friendSetup() {
        // Built in code as the dialog's custom view: two stacked fields, padded in from the sides.
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        fun field(hint: String) = EditText(this).apply {
            this.hint = hint
            // Numeric keypad with the password variation, so the digits are masked while the
            // friend types.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(8))
            gravity = Gravity.CENTER
        }
        // Both fields share the 8-character limit, so codes longer than 8 can never be entered.
        val codeField = field("קוד (4–8 ספרות)"); val repeatField = field("שוב, לאימות")
        box.addView(codeField); box.addView(repeatField)
        AlertDialog.Builder(this).setTitle("🤝 קוד מחבר")
            .setMessage("תן את הטלפון לחבר/חברותא. הוא מקליד קוד סודי – בלי שתראה.\n\n" +
                "בזמן הנעילה, כשהנחת, תראה לו (בשיחת וידאו, בתמונה או פנים אל פנים) – והוא יגיד לך את הקוד.\n\n" +
                "הקוד עובד פעם אחת. אחרי שהשתמשת בו, החבר קובע קוד חדש (אחרי שהנעילה נגמרת). 5 קודים שגויים ביום – הטלפון נפתח רק בסוף הזמן.")
            .setView(box)
            .setPositiveButton("לשמור") { _, _ ->
                val code = codeField.text.toString()
                // Checked in order: fewer than 4 characters, then a mismatch with the repeat
                // field. Either failure closes the dialog without storing anything, and the user
                // must reopen it.
                when {
                    code.length < 4 -> Toast.makeText(this, "הקוד צריך 4–8 ספרות", Toast.LENGTH_LONG).show()
                    code != repeatField.text.toString() -> Toast.makeText(this, "שני הקודים לא זהים. נסו שוב.", Toast.LENGTH_LONG).show()
                    else -> { setFriend(code); prefs.strictUnlock = "friend"; Toast.makeText(this, "נשמר ✓", Toast.LENGTH_SHORT).show() }
                }
                // Runs on every branch, so the label shows whether a code was actually stored.
                saved()
            }
            .setNegativeButton("ביטול") { _, _ -> draw() }
            .show()
    }

    /**
     * A fresh random UUID salt is made for every code, and only Logic.sha of salt followed by code
     * is stored, never the code itself. friendFails is reset to empty at the same time.
     */
    private fun setFriend(code: String) {
        val salt = UUID.randomUUID().toString()
        prefs.friendSalt = salt; prefs.friendHash = Logic.sha("$salt$code"); prefs.friendFails = ""
    }

    /**
     * If strictEnd returns null, the time in the message is empty. The redraw restores any switch
     * the user just flipped.
     */
    private fun locked() {
        val end = Logic.strictEnd(this)?.format(Logic.HM) ?: ""
        Toast.makeText(this, "הנעילה המחייבת פעילה עכשיו. אפשר לשנות אחרי $end", Toast.LENGTH_LONG).show()
        draw()
    }

    // If the new timing puts the phone inside an active lock, confirm before locking;
    // otherwise just save.
    private fun startsNowCheck(undo: () -> Unit) {
        // The new timing is already written, so strictActive here tells whether it puts now inside
        // the window. Declining or dismissing calls undo and redraws; agreeing saves and the lock
        // applies at once.
        if (prefs.strictOn && Logic.strictActive(this)) {
            val end = Logic.strictEnd(this)?.format(Logic.HM)
            AlertDialog.Builder(this).setTitle("הנעילה תתחיל עכשיו")
                .setMessage("השעה שבחרת כבר התחילה. הטלפון יינעל מיד עד $end, בלי אפשרות לחזור בך. להמשיך?")
                .setPositiveButton("כן, לנעול") { _, _ -> saved() }
                .setNegativeButton("לא") { _, _ -> undo(); draw() }
                .setOnCancelListener { undo(); draw() }
                .show()
        } else saved()
    }

    /**
     * plusMinutes wraps past midnight: a start of 23:30 with 90 minutes shows an end of 01:00.
     */
    private fun strictConsent() {
        val start = prefs.strictStart
        val end = prefs.strictStart.plusMinutes(prefs.strictMin.toLong())
        AlertDialog.Builder(this).setTitle("נעילה מחייבת – בטוח?")
            .setMessage("כל יום ($start–$end) הטלפון יינעל לגמרי עד סוף הזמן.\n\n" +
                "• אין \"לא עכשיו\".\n" +
                "• \"הנחתי\" לבד רק נרשם ברצף. הטלפון נפתח בסוף הזמן – או מוקדם, אם בחרת בסרטון קצר עם תפילין, בקוד מחבר או בבית הכנסת.\n" +
                "• בזמן הנעילה אי אפשר לשנות או לבטל אותה, גם לא כאן.\n\n" +
                "תמיד נשאר: שיחת חירום, קבלת שיחה נכנסת, והסדר והברכות. בשבת, בחג ובתשעה באב אין נעילה.\n\n" +
                "כנות: אנדרואיד לא נותן לאף אפליקציה לנעול בלי שום דרך יציאה (למשל כיבוי והפעלה במצב בטוח, או מחיקת האפליקציה). האפליקציה הופכת את זה לקשה הרבה יותר מאשר פשוט להניח.")
            .setPositiveButton("כן, אני מתחייב") { _, _ ->
                prefs.strictOn = true
                // startsNowCheck may only show a dialog, so afterConsent runs without waiting for
                // the user's answer there.
                startsNowCheck { prefs.strictOn = false }  // declined: turn it back off
                afterConsent()
            }
            .setNegativeButton("ביטול") { _, _ -> draw() }
            .setOnCancelListener { draw() }
            .show()
    }

    // ---- Consent before turning on a lock
    private fun consent(onYes: () -> Unit) {
        // Consent is asked once. Once it is stored, later toggles enable straight away and only
        // re-check permissions.
        if (prefs.lockConsent) { onYes(); afterConsent(); return }
        AlertDialog.Builder(this)
            .setTitle("להפעיל נעילה עד שמניחים?")
            .setMessage("מה יקרה: בשעות שבחרת יופיע מסך מלא מעל כל האפליקציות, עד שתסמן \"הנחתי\" או עד השקיעה.\n\n" +
                "תמיד אפשר לצאת: שיחת חירום, טלפון, או החזקה של 3 שניות על \"לא עכשיו\" (המסך יחזור אחרי 30 דקות). בזמן שיחה המסך מסתתר. בשבת ובחג אין נעילה.\n\n" +
                "לשם כך צריך שני אישורים באנדרואיד: \"הצגה מעל אפליקציות אחרות\" ו\"התראות ותזכורות\". האפליקציה לא קוראת מה יש במסך, לא בודקת באילו אפליקציות משתמשים ולא שולחת שום מידע. אפשר לכבות בכל רגע כאן.")
            .setPositiveButton("מסכים, להפעיל") { _, _ ->
                prefs.lockConsent = true; onYes(); saved(); afterConsent()
            }
            .setNegativeButton("ביטול") { _, _ -> draw() }
            .setOnCancelListener { draw() }
            .show()
    }

    /**
     * Asks for one grant per call: overlay first, and exact alarms only once overlay is granted.
     * The missing one stays marked ✗ in draw().
     */
    private fun afterConsent() {
        if (!Logic.canOverlay(this)) {
            Toast.makeText(this, "מצאו את \"תפילין\" ואשרו \"הצגה מעל אפליקציות אחרות\"", Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
        } else if (!Logic.canExact(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:$packageName")))
    }

    /**
     * A 24-hour picker seeded with the current value. The choice is stored through the setter and
     * then saved().
     */
    private fun pickTime(t: LocalTime, set: (LocalTime) -> Unit) {
        TimePickerDialog(this, { _, h, m -> set(LocalTime.of(h, m)); saved() },
            t.hour, t.minute, true).show()
    }

    /**
     * Only request code 2, location, gets special handling, judged on the first result. Every code
     * ends in a redraw so the permission rows update.
     */
    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        if (code == 2 && results.firstOrNull() == PackageManager.PERMISSION_GRANTED) locate()
        else if (code == 2) Toast.makeText(this, "בלי מיקום – אפשר לבחור עיר מהרשימה", Toast.LENGTH_LONG).show()
        draw()
    }

    // One-time location: the newest cached fix is the fallback when no fresh one comes.
    private fun locate() {
        // The newest last-known fix across all providers is chosen by fix time; a provider whose
        // call throws is skipped by runCatching.
        val lm = getSystemService(LocationManager::class.java)
        val cached = lm.allProviders.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        // Prefer network, then fused, then GPS.
        val provider = when {
            // The first enabled provider in this order wins; "fused" is asked for by name and only
            // from API 31.
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && lm.isProviderEnabled("fused") -> "fused"
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            else -> null
        }
        // With no provider enabled, only the cached fix is used, which may be null.
        if (provider == null) { locateUse(cached, null); return }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                // From API 30, getCurrentLocation delivers once on the main executor, possibly
                // with null. Older versions use requestSingleUpdate on the main looper, and any
                // exception falls back to the cached fix.
                lm.getCurrentLocation(provider, null, mainExecutor) { loc -> locateUse(cached, loc) }
            else @Suppress("DEPRECATION") lm.requestSingleUpdate(provider, { loc ->
                locateUse(cached, loc) }, Looper.getMainLooper())
        } catch (_: Exception) { locateUse(cached, null) }
    }

    /**
     * A fresh fix wins over the cached one. With neither, nothing is changed and only a toast is
     * shown.
     */
    private fun locateUse(cached: Location?, fresh: Location?) {
        val loc = fresh ?: cached
        if (loc == null) {
            Toast.makeText(this, "לא קיבלתי מיקום. אפשר לבחור עיר מהרשימה.", Toast.LENGTH_LONG).show()
            return
        }
        // Round to three decimal places.
        prefs.lat = Math.round(loc.latitude * 1000) / 1000.0
        // Scaled by 1000, rounded to a long, then divided back: 31.77849 becomes 31778.49, then
        // 31778, then 31.778. Math.round rounds halves up, so -34.7805 becomes -34.78.
        prefs.lon = Math.round(loc.longitude * 1000) / 1000.0
        prefs.place = "המיקום שלי"
        saved()
        Toast.makeText(this, "המיקום עודכן ✓", Toast.LENGTH_SHORT).show()
    }

    /**
     * Marks a granted permission with ✓ and a missing one with ✗ in the row labels.
     */
    private fun ok(v: Boolean) = if (v) "✓" else "✗"

    /**
     * Rebuilds every widget from prefs and the Logic results, inside the binding guard, so it can
     * run any number of times.
     */
    private fun draw() {
        binding = true
        val now = ZonedDateTime.now()
        // state supplies the date, the day kind, sunset and misheyakir used below. The done mark
        // is read for state.date, not for the wall-clock date.
        val state = Logic.day(prefs)
        val done = prefs.done(state.date)

        // Hebrew date, with the ISO date as fallback.
        val he = Luach.hebrewDate(state.date)
        // If Luach returns an empty string, the ISO date is shown instead.
        V<TextView>(R.id.tv_date).text = he.ifEmpty { state.date.toString() }
        val status = V<TextView>(R.id.tv_status)
        val sub = V<TextView>(R.id.tv_status_sub)
        val doneBtn = V<Button>(R.id.btn_done)
        // The button's default look is restored on every pass, because the branches below change
        // only some of its properties.
        doneBtn.visibility = View.VISIBLE
        doneBtn.setBackgroundResource(R.drawable.btn_gold)
        doneBtn.setTextColor(getColor(R.color.bg))
        doneBtn.text = "הנחתי תפילין ✓"

        // First match wins: an off day hides the button even if a mark exists, then a mark, then
        // after sunset, then the countdown.
        when {
            state.kind.off -> {
                status.text = "היום ${state.kind.why}"
                status.setTextColor(getColor(R.color.gold))
                sub.text = "לא מניחים תפילין. שבת שלום, חג שמח."
                doneBtn.visibility = View.GONE
            }
            done != null -> {
                status.text = "✓ הנחת תפילין היום"
                status.setTextColor(getColor(R.color.ok))
                sub.text = "סומן בשעה $done. יישר כוח!"
                doneBtn.text = "לבטל את הסימון"
                doneBtn.setBackgroundResource(R.drawable.btn_ghost)
                doneBtn.setTextColor(getColor(R.color.cream))
            }
            // !isBefore also covers the exact moment of sunset.
            !now.isBefore(state.sunset) -> {
                status.text = "השקיעה עברה (${state.sunset.format(Logic.HM)})"
                status.setTextColor(getColor(R.color.muted))
                sub.text = "מחר בבוקר מתחילים מחדש. מי שלא הספיק – שואלים רב מה עושים אחרי השקיעה."
                doneBtn.text = "הנחתי היום ✓"
            }
            else -> {
                // Milliseconds left until sunset. Under 3,600,000 (one hour) the text turns
                // urgent: with sunset at 19:30 and the time 18:45, 2,700,000 remain.
                val left = state.sunset.toInstant().toEpochMilli() - now.toInstant().toEpochMilli()
                status.text = "היום עוד לא הנחת תפילין"
                status.setTextColor(getColor(if (left < 3_600_000) R.color.urgent else R.color.cream))
                sub.text = "עד השקיעה נשארו ${Logic.left(left)}" +
                    (if (state.kind.av) "\nבתשעה באב מניחים תפילין במנחה, לא בבוקר." else "") +
                    (if (state.kind.moed) "\n${state.kind.why}: בארץ ישראל רוב הנוהגים לא מניחים. כל אחד לפי מנהגו." else "")
            }
        }

        // Times line, with the place they refer to.
        V<TextView>(R.id.tv_times).text = "${prefs.place} · " +
            "משיכיר: ${state.misheyakir?.format(Logic.HM) ?: "—"} · " +
            "שקיעה: ${state.sunset.format(Logic.HM)}"

        // ---- Week
        val week = V<LinearLayout>(R.id.week)
        // The strip is recreated each pass, so the old boxes must be removed first or they would
        // pile up.
        week.removeAllViews()
        // Indexed by ISO day of week, Monday first.
        val names = arrayOf("ב", "ג", "ד", "ה", "ו", "ש", "א")
        // Builds seven boxes from six days ago up to today, oldest added first. The weekday index
        // is value - 1, so Monday (1) maps to the first name and Sunday (7) to the last.
        for (i in 6 downTo 0) {
            val d = LocalDate.now().minusDays(i.toLong())
            // Each day is judged by Luach.kind and Logic.skip, and dates come from
            // LocalDate.now(), not state.date.
            val off = Logic.skip(prefs, Luach.kind(d))
            val isDone = prefs.done(d) != null
            val isToday = i == 0
            val box = TextView(this).apply {
                text = "${names[d.dayOfWeek.value - 1]}\n" +
                    (if (off) "–" else if (isDone) "✓" else if (isToday) "•" else "·")
                gravity = Gravity.CENTER
                textSize = 15f
                setTextColor(getColor(when {
                    isDone -> R.color.ok
                    off -> R.color.muted
                    isToday -> R.color.gold
                    else -> R.color.urgent
                }))
                setBackgroundResource(R.drawable.day)
                setPadding(0, 10, 0, 10)
            }
            // Width 0 with weight 1 splits the row into seven equal columns.
            week.addView(box, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { setMargins(4, 0, 4, 0) })
        }
        // A streak of 1 takes the singular word; 0 or less shows the explanatory text instead.
        val streak = Logic.streak(prefs)
        V<TextView>(R.id.tv_streak).text =
            if (streak > 0) "רצף: $streak ${if (streak == 1) "יום" else "ימים"} (שבתות וחגים לא שוברים את הרצף)"
            else "כל יום שמסמנים נכנס לרצף. שבתות וחגים לא שוברים אותו."

        // ---- Reminders
        V<TextView>(R.id.tv_place).text = "${prefs.place} (${prefs.lat}, ${prefs.lon})"
        // Safe from feedback only because binding is still true; these assignments would otherwise
        // fire bindSwitch listeners.
        V<Switch>(R.id.sw_morning).isChecked = prefs.morningOn
        V<Button>(R.id.btn_morning).text = "שעת הבוקר: ${prefs.morning}"
        V<Switch>(R.id.sw_noon).isChecked = prefs.noonOn
        V<Button>(R.id.btn_noon).text = "שעת הצהריים: ${prefs.noon}"
        V<Button>(R.id.btn_before).text =
            "${prefs.before} דקות לפני השקיעה (היום ${state.sunset.minusMinutes(prefs.before.toLong()).format(Logic.HM)})"
        V<Switch>(R.id.sw_moed).isChecked = prefs.moedOn

        // ---- Lock
        V<Switch>(R.id.sw_lock_morning).text =
            "לנעול מהבוקר (מ-${Logic.morningStart(prefs, state).format(Logic.HM)}) עד שמסמנים"
        V<Switch>(R.id.sw_lock_sunset).text =
            "לנעול ${prefs.before} דקות לפני השקיעה"
        // A lock switch shows on only if consent is also stored, so a flag saved without consent
        // shows as off.
        V<Switch>(R.id.sw_lock_morning).isChecked = prefs.lockConsent && prefs.lockMorning
        V<Switch>(R.id.sw_lock_sunset).isChecked = prefs.lockConsent && prefs.lockSunset

        val overlay = Logic.canOverlay(this)
        val exact = Logic.canExact(this)
        val notif = Notifs.allowed(this)
        // Readiness counts only the overlay and exact-alarm grants; the notification grant is
        // shown but does not affect this message.
        val anyOn = prefs.lockConsent && (prefs.lockMorning || prefs.lockSunset)
        V<TextView>(R.id.tv_perms).text = if (!anyOn) "הנעילה כבויה. התזכורות עובדות גם בלעדיה."
            else if (overlay && exact) "✓ הנעילה מוכנה."
            else "חסר אישור כדי שהנעילה תעבוד – לחצו על השורה המסומנת ✗:"
        V<Button>(R.id.btn_perm_overlay).text = "${ok(overlay)} הצגה מעל אפליקציות אחרות"
        V<Button>(R.id.btn_perm_alarm).text = "${ok(exact)} התראות ותזכורות בזמן מדויק"
        V<Button>(R.id.btn_perm_notif).text = "${ok(notif)} הודעות (התראות)"
        // Each row is coloured by its own grant: the ok colour when granted, a fixed salmon colour
        // when missing.
        listOf(
            R.id.btn_perm_overlay to overlay,
            R.id.btn_perm_alarm to exact,
            R.id.btn_perm_notif to notif
        ).forEach { (id, granted) ->
            V<Button>(id).setTextColor(if (granted) getColor(R.color.ok) else Color.parseColor("#FFB49A"))
        }

        // ---- Strict mode
        val end = Logic.strictEnd(this)
        // Locked is derived from strictEnd being non-null, not from strictActive.
        val locked = end != null
        // The end shown on the length button wraps past midnight the same way as in the consent
        // text.
        val windowEnd = prefs.strictStart.plusMinutes(prefs.strictMin.toLong())
        V<Switch>(R.id.sw_strict).isChecked = prefs.strictOn
        V<Button>(R.id.btn_strict_start).text = "מתחילה ב-${prefs.strictStart}"
        V<Button>(R.id.btn_strict_len).text = "למשך ${prefs.strictMin} דקות (עד $windowEnd)"
        // Unknown values and "end" fall to the last label. The shul and friend modes show a prompt
        // instead when no shul or no code hash is stored.
        V<Button>(R.id.btn_strict_unlock).text = "נפתח: " + when (prefs.strictUnlock) {
            "photo" -> "רק בסוף הזמן, או מוקדם בסרטון קצר עם תפילין 🎥"
            "shul" -> {
                val s = Shul.list(prefs)
                if (s.isEmpty()) "בבית הכנסת 🕍 – צריך לשמור בית כנסת (לחצו)"
                else "רק בסוף הזמן, או מוקדם בבית הכנסת 🕍 (${s.joinToString(", ") { it.name }})"
            }
            "friend" -> if (prefs.friendHash.isEmpty()) "בקוד מחבר 🤝 – צריך קוד חדש (לחצו)"
                        else "רק בסוף הזמן, או מוקדם בקוד מחבר 🤝"
            else -> "רק בסוף הזמן ⏳"
        }
        // The strict controls are dimmed but stay clickable; their listeners refuse changes
        // themselves through Logic.strictActive.
        for (id in listOf(R.id.sw_strict, R.id.btn_strict_start, R.id.btn_strict_len, R.id.btn_strict_unlock))
            findViewById<View>(id).alpha = if (locked) 0.45f else 1f
        // A start/end pair for today, or null; only its start decides whether today's lock is
        // still ahead.
        val win = Logic.strictWindow(prefs, state)
        V<TextView>(R.id.tv_strict).apply {
            text = when {
                // end is non-null in both locked branches, since locked means end != null; an
                // early opening is checked before the plain locked text.
                locked && Logic.strictOpened(this@MainActivity) ->
                    "✓ נפתח מוקדם היום. אפשר לשנות אחרי ${end!!.format(Logic.HM)}."
                locked -> "🔒 הנעילה פעילה עכשיו עד ${end!!.format(Logic.HM)}. אפשר לשנות אחרי שתיגמר."
                !prefs.strictOn -> "כבויה. רק מי שבוחר בזה."
                !overlay || !exact -> "חסר אישור כדי שהנעילה תעבוד – ראו את השורות המסומנות ✗ למעלה."
                win != null && now.isBefore(win.first) ->
                    "✓ היום תינעל ב-${win.first.format(Logic.HM)} עד ${win.second.format(Logic.HM)}."
                else -> "✓ פועלת. הנעילה הבאה: מחר ב-${prefs.strictStart} (לא בשבת ובחג)."
            }
            // Gold while locked, muted otherwise, whichever text was chosen above.
            setTextColor(getColor(if (locked) R.color.gold else R.color.muted))
        }
        // Must stay last so the switch listeners react to the user again.
        binding = false
    }
}
