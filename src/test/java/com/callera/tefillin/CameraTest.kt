/*
 * Drives CameraActivity end to end against a local worker, with frames read from a file through
 * the debug testImage setting. A single scenario covers four cases: a rejected recording that
 * counts one try, an unreachable worker that leaves the count unchanged, a refusal when six tries
 * are already stored, and a passing recording that opens the strict lock early and marks today
 * done.
 */
package com.callera.tefillin

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.callera.tefillin.Setup.all
import com.callera.tefillin.Setup.click
import com.callera.tefillin.Setup.idle
import com.callera.tefillin.Setup.overlay
import com.callera.tefillin.Setup.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO

/** Job 16: the short video with tefillin, checked by the worker (its stand-in in stubs/worker). */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private fun texts(a: CameraActivity) = a.window.decorView.all(TextView::class.java)
    /**
     * Index 3 assumes the views are listed in the order onCreate adds them: heading, instructions,
     * sign, then status.
     */
    private fun status(a: CameraActivity) = texts(a)[3].text.toString()

    /** Films with the given frames and waits for the worker's answer. */
    private fun film(a: CameraActivity, frames: File): String {
        prefs().testImage = frames.path
        // Buttons are TextViews too, so the action button is found by its camera-emoji label.
        texts(a).first { it is Button && it.text.startsWith("🎥") }.performClick()
        // 4.1 s of looper time runs every grab and the send at 4000 ms.
        idle(4_100)
        // The POST runs on a real thread, so the loop sleeps and drains the looper up to 100
        // times, about 10 s, until the checking status is replaced.
        repeat(100) { if (status(a) != "בודק…") return status(a); Thread.sleep(100); idle() }
        return status(a)
    }

    @Test fun videoOpensEarlyAtTheWorkerFailsCountAndTheSeventhTryIsRefused() {
        System.setProperty("java.awt.headless", "true")
        // A valid 32 by 24 JPEG; the next file holds plain text that is not an image.
        val image = File.createTempFile("frame", ".jpg").apply { ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        val noImage = File.createTempFile("frame", ".jpg").apply { writeText("not an image") }
        val worker = worker.Worker.start(0)
        Setup.debuggable(); Setup.workday(); Setup.grants(); Setup.noScreenShown()
        Setup.strict("photo").testWorker = "http://127.0.0.1:${worker.address.port}/"
        Scheduler.reschedule(Setup.app, true)
        overlay(Setup.startedLock().get())!!.click(R.id.lk_photo)
        var a = Setup.started(CameraActivity::class.java).get()
        assertTrue(CameraActivity.shown)

        assertEquals("לא עבר: לא התקבלו מספיק תמונות ברורות מהסרטון.", film(a, noImage))
        assertEquals("${LocalDate.now()}:1", prefs().photoFails)

        // Port 1 on the local host is expected to have no listener, so the request fails and the
        // try must not be counted.
        prefs().testWorker = "http://127.0.0.1:1/"
        assertTrue(film(a, image).startsWith("אין חיבור לבדיקה"))
        assertEquals("${LocalDate.now()}:1", prefs().photoFails)
        assertFalse(Logic.strictOpened(Setup.app))

        // Six failures already stored for today make the new screen refuse in onCreate.
        prefs().photoFails = "${LocalDate.now()}:6"
        val refused = Setup.open(CameraActivity::class.java)
        assertEquals("6 ניסיונות היום. הטלפון ייפתח בסוף הזמן.", status(refused))
        assertEquals(View.GONE, texts(refused).first { it.text.startsWith("🎥 ") && it is Button }.visibility)

        // An empty value reads as zero tries.
        prefs().photoFails = ""
        prefs().testWorker = "http://127.0.0.1:${worker.address.port}/"
        a = Setup.open(CameraActivity::class.java)
        assertEquals("✓ נפתח! יישר כוח 🙏", film(a, image))
        assertTrue(Logic.strictOpened(Setup.app))
        assertTrue(prefs().done(LocalDate.now()) != null)
        worker.stop(0)
    }
}
