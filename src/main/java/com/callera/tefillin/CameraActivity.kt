/*
 * Runs the video check for the strict lock from the first tap to the worker's answer. onCreate
 * builds the screen and stops early when the lock is not open to a video or today's tries are used
 * up. The camera opens once both the permission and the preview surface are ready, and closes on
 * pause, on surface loss or on destroy. A tap schedules sign changes and frame grabs on the
 * main-thread handler; send then posts the collected frames from a background thread, and answered
 * turns the reply into an early opening, a counted failure or an uncounted retry. grab and send
 * share the frames list, which is emptied when a recording starts and again as soon as the request
 * body is built.
 */
package com.callera.tefillin

import android.Manifest
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.YuvImage
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate

/**
 * Opens a strict lock early by a short video with tefillin: about 4 seconds with two random hand
 * signs, the first for the first half and the second for the second. A few frames are kept as JPEG
 * bytes in memory only and sent with the two signs to the worker, which answers pass or fail.
 * Up to 6 failed tries a day; a try without a connection is not counted.
 */
@Suppress("DEPRECATION") // android.hardware.Camera: the platform camera API that needs no library
class CameraActivity : Activity(), TextureView.SurfaceTextureListener {
    /**
     * Every timed step runs on this main-looper handler, so onDestroy can drop all pending sign
     * changes, grabs and sends with one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var statusTv: TextView
    private lateinit var detailTv: TextView
    private lateinit var signTv: TextView
    private lateinit var action: Button
    private lateinit var preview: TextureView
    /**
     * Non-null only between a successful openCamera and closeCamera, and it is also the guard
     * against opening twice.
     */
    private var camera: Camera? = null
    /**
     * JPEG bytes of the current recording: grab appends to it and send reads it once.
     */
    private val frames = mutableListOf<ByteArray>()

    /**
     * Read from the application flags on each use, so the debug-only paths below stay off in a
     * non-debuggable build.
     */
    private val debug: Boolean get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    /** Debug builds: an image file whose bytes stand in for the camera frames. */
    private val testImage: String get() = if (debug) Prefs(this).testImage else ""

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        fun styledText(size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
            textSize = size; setTextColor(getColor(color)); gravity = Gravity.CENTER
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
        // Base padding in pixels; the inset listener below adds the system bar sizes on top of it.
        val pad = 40
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_HORIZONTAL; setBackgroundColor(getColor(R.color.bg)); setPadding(pad, pad, pad, pad)
        }
        root.addView(styledText(22f, R.color.cream, bold = true).apply { text = "🎥 סרטון קצר עם התפילין" })
        root.addView(styledText(15f, R.color.muted).apply {
            text = "עומדים מול המצלמה עם התפילין של ראש ושל יד, ועושים ביד את הסימנים שמופיעים – בסדר שלהם."
        })
        preview = TextureView(this).apply { surfaceTextureListener = this@CameraActivity }
        root.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = 16 })
        signTv = styledText(26f, R.color.gold, bold = true)
        statusTv = styledText(18f, R.color.cream, bold = true).apply { setPadding(0, 16, 0, 8) }
        detailTv = styledText(13f, R.color.muted)
        action = Button(this, null, 0, R.style.Gold).apply { text = "🎥 להתחיל לצלם"; setOnClickListener { record() } }
        val close = Button(this, null, 0, R.style.Ghost).apply { text = "→ חזרה"; setOnClickListener { finish() } }
        root.addView(signTv); root.addView(statusTv); root.addView(detailTv); root.addView(action); root.addView(close)
        setContentView(root)
        // From API 35 the root padding is rebuilt from the system bar insets; for example, a 24 px
        // status bar gives a top padding of 64.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener { v, ins ->
                val st = ins.getInsets(WindowInsets.Type.systemBars())
                v.setPadding(pad + st.left, pad + st.top, pad + st.right, pad + st.bottom); ins
            }
        }

        // Debug builds: test_cam runs the flow without an active lock.
        val testCam = debug && intent.getBooleanExtra("test_cam", false)
        val p = Prefs(this)
        // Outside a debug test run, the screen goes on only when a strict lock is active, its
        // unlock mode is "photo" and it has not already been opened; otherwise the action button
        // is hidden and setup ends here.
        if (!testCam && (!Logic.strictActive(this) || p.strictUnlock != "photo" || Logic.strictOpened(this))) {
            status("הנעילה המחייבת לא פעילה עכשיו – אין מה לפתוח.", bad = true)
            action.visibility = View.GONE; return
        }
        // This is checked before the camera request, so a user with no tries left is never asked
        // for the permission.
        if (refused()) return
        status("מוכנים? לוחצים ומצלמים כ-4 שניות.")
        // The permission request is skipped when frames come from a file, because the camera is
        // never opened then.
        if (testImage.isEmpty() && !hasCamera()) requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
    }

    /**
     * openCamera runs here only if the surface already exists; otherwise onSurfaceTextureAvailable
     * opens the camera later.
     */
    override fun onResume() { super.onResume(); shown = true; if (preview.isAvailable) openCamera() }
    override fun onPause()  { super.onPause();  shown = false; closeCamera() }
    /**
     * Removing the callbacks first keeps queued grabs or a queued send from running against a
     * destroyed activity.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); closeCamera(); super.onDestroy() }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        // An empty results array, as when the request is interrupted, counts as a refusal.
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera()
        else status("בלי הרשאת מצלמה אי אפשר לפתוח בסרטון. הטלפון ייפתח בסוף הזמן.", bad = true)
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) = openCamera()
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { closeCamera(); return true }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    private fun hasCamera() = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** The front camera where there is one, so the user sees the signs he makes. */
    private fun openCamera() {
        // Each guard makes a repeat call harmless: the camera is already open, frames come from a
        // file, the permission is missing or there is no surface yet.
        if (camera != null || testImage.isNotEmpty() || !hasCamera() || !preview.isAvailable) return
        val info = Camera.CameraInfo()
        // getCameraInfo refills the same info object for each index; the first front-facing index
        // wins, and camera 0 is used when there is none.
        val id = (0 until Camera.getNumberOfCameras())
            .firstOrNull { Camera.getCameraInfo(it, info); info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT } ?: 0
        // If opening or starting the preview throws, camera stays null and the message is shown,
        // so record refuses until a later openCamera succeeds.
        camera = runCatching {
            Camera.open(id).apply { setPreviewTexture(preview.surfaceTexture); startPreview() }
        }.getOrElse { status("המצלמה לא זמינה עכשיו.", bad = true); null }
    }

    private fun closeCamera() { camera?.run { stopPreview(); release() }; camera = null }

    private fun status(s: String, bad: Boolean = false) {
        statusTv.text = s
        statusTv.setTextColor(getColor(if (bad) R.color.urgent else R.color.cream))
    }

    /** Counts only when the stored date is today, as LockService counts friend codes. */
    private fun fails(): Int {
        // The value is stored as "<ISO date>:<count>". A value from an earlier day, an empty
        // string (one part after the split) or a non-numeric count all read as 0.
        val s = Prefs(this).photoFails.split(":")
        return if (s.size == 2 && s[0] == LocalDate.now().toString()) s[1].toIntOrNull() ?: 0 else 0
    }

    private fun refused(): Boolean {
        // With MAX_TRIES at 6, a stored count of 5 still allows a try, while a count of 6 hides
        // the button.
        if (fails() < MAX_TRIES) return false
        status("$MAX_TRIES ניסיונות היום. הטלפון ייפתח בסוף הזמן.", bad = true)
        action.visibility = View.GONE
        return true
    }

    /** Two different signs, each held for half of the 4 seconds; two frames are kept in each half. */
    private fun record() {
        // This is checked again on each tap, because the count may have reached the limit since
        // the screen opened.
        if (refused()) return
        if (camera == null && testImage.isEmpty()) { status("המצלמה לא זמינה עכשיו.", bad = true); return }
        // shuffled().take(2) gives two different signs out of the five.
        val signs = SIGNS.shuffled().take(2)
        frames.clear(); action.visibility = View.GONE; detailTv.text = ""
        // For i = 0 to 3, each second shows the sign and countdown, and half a second later a
        // frame is grabbed. i / 2 picks sign 0 for i = 0 and 1 and sign 1 for i = 2 and 3. So
        // grabs at 500, 1500, 2500 and 3500 ms give two frames per sign, while the countdown reads
        // 4, 3, 2, 1.
        for (i in 0 until 4) {
            val at = i * 1000L
            handler.postDelayed({
                signTv.text = signs[i / 2]; status("מצלם… ${4 - i}")
            }, at)
            handler.postDelayed({ grab() }, at + 500)
        }
        // At 4000 ms, half a second after the last grab was requested, the sign is cleared and the
        // frames are sent.
        handler.postDelayed({ signTv.text = ""; send(signs) }, 4000)
    }

    private fun grab() {
        // When a debug file is set, each grab appends that file's bytes; a read failure just
        // leaves that frame out.
        if (testImage.isNotEmpty()) { runCatching { frames += File(testImage).readBytes() }; return }
        // The one-shot callback receives the next preview frame and converts it from NV21 into a
        // full-frame JPEG at quality 70.
        camera?.setOneShotPreviewCallback { data, cam ->
            val s = cam.parameters.previewSize
            val out = ByteArrayOutputStream()
            YuvImage(data, ImageFormat.NV21, s.width, s.height, null).compressToJpeg(Rect(0, 0, s.width, s.height), 70, out)
            frames += out.toByteArray()
        }
    }

    /** One POST off the main thread; the answer is handled back on it. */
    private fun send(signs: List<String>) {
        status("בודק…")
        // A debug build with a non-empty testWorker posts there; every other case uses
        // BuildConfig.WORKER.
        val url = Prefs(this).testWorker.takeIf { debug && it.isNotEmpty() } ?: BuildConfig.WORKER
        // The body has the shape {"signs": [two labels], "frames": [base64 JPEGs]}; NO_WRAP keeps
        // each base64 string free of line breaks.
        val body = JSONObject().put("signs", JSONArray(signs))
            .put("frames", JSONArray(frames.map { Base64.encodeToString(it, Base64.NO_WRAP) })).toString()
        // The image bytes are dropped once they are inside the body string.
        frames.clear()
        Thread {
            // Any exception from post becomes a null answer, including a connection failure, a
            // non-200 status and unparsable JSON.
            val answer = runCatching { post(url, body) }
            // The result is handled back on the main thread, and it is ignored if the activity was
            // destroyed while waiting.
            handler.post { if (!isDestroyed) answered(answer.getOrNull()) }
        }.start()
    }

    private fun post(url: String, body: String): JSONObject {
        val con = URL(url).openConnection() as HttpURLConnection
        try {
            con.requestMethod = "POST"; con.doOutput = true
            // The request waits up to 15 s to connect and up to 60 s for the reply.
            con.connectTimeout = 15_000; con.readTimeout = 60_000
            con.setRequestProperty("Content-Type", "application/json")
            con.outputStream.use { it.write(body.toByteArray()) }
            // Any status other than 200 throws, so answered receives null and the try is not
            // counted.
            if (con.responseCode != 200) throw IOException("HTTP ${con.responseCode}")
            return JSONObject(con.inputStream.bufferedReader().readText())
        } finally { con.disconnect() }
    }

    /** null: no connection or a server error, and the try is not lost. */
    private fun answered(r: JSONObject?) {
        action.text = "🎥 לצלם שוב"
        when {
            // With no answer, the stored count is left as it was and the button is shown again.
            r == null -> {
                status("אין חיבור לבדיקה. בלי אינטרנט הטלפון נשאר נעול עד סוף הזמן.", bad = true)
                detailTv.text = "הניסיון לא נספר."
                action.visibility = View.VISIBLE
            }
            // optBoolean returns false when "pass" is missing or is not a boolean, so such a reply
            // counts as a failure.
            r.optBoolean("pass") -> {
                Logic.strictOpenEarly(this)
                status("✓ נפתח! יישר כוח 🙏"); detailTv.text = "נרשם ברצף: הנחתי היום."
                // The screen closes 2.5 s after an early opening, which leaves time to read the
                // message.
                handler.postDelayed({ finish() }, 2500)
            }
            else -> {
                // Today's count is read again and raised by one; for example, a stored count of 2
                // becomes 3 with 3 tries left, and a count from an earlier day restarts at 1.
                val n = fails() + 1
                Prefs(this).photoFails = LocalDate.now().toString() + ":" + n
                // optString gives an empty reason when the worker sends none.
                status("לא עבר: ${r.optString("reason")}", bad = true)
                detailTv.text = if (n < MAX_TRIES) "נשארו ${MAX_TRIES - n} ניסיונות היום."
                    else "$MAX_TRIES ניסיונות היום. הטלפון ייפתח בסוף הזמן."
                // After the sixth failure the button stays hidden, which matches what refused
                // shows on the next visit.
                if (n < MAX_TRIES) action.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        const val MAX_TRIES = 6
        /** True while the screen is in the foreground. */
        @Volatile var shown = false
        /**
         * There are five labels, and each recording picks two different ones.
         */
        private val SIGNS = listOf("✌️ 2 אצבעות", "✋ כף יד פתוחה", "👍 אגודל למעלה", "✊ אגרוף", "☝️ אצבע אחת")
    }
}
