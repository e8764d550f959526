/*
 * Drives ShulActivity through Setup.started in two modes: save mode, opened with true, and unlock
 * mode, opened with false while a strict lock with unlock "shul" is on. Location comes from
 * prefs.testLoc as "lat,lon,accuracy" with an optional "mock" flag. The first test marks the build
 * debuggable before using it, and testDwell shortens the stay needed inside. status reads the
 * window's fourth TextView, so the tests hang on the layout's view order.
 */
package com.callera.tefillin

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import com.callera.tefillin.Setup.all
import com.callera.tefillin.Setup.app
import com.callera.tefillin.Setup.idle
import com.callera.tefillin.Setup.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.LocalDate

/** Job 15: saving a shul, and opening the strict lock early at one (the debug build's test fixes). */
@RunWith(RobolectricTestRunner::class)
class ShulTest {
    /**
     * Takes the fourth TextView in depth-first order under the decor view, so a change in layout
     * order changes what this reads.
     */
    private fun status(a: ShulActivity) = a.window.decorView.all(android.widget.TextView::class.java)[3].text.toString()

    /** Runs the screen's clock, which counts on the wall clock, until [until] holds. */
    private fun runUntil(seconds: Int, until: () -> Boolean) {
        // Sleeps 250 ms of real time, then advances the looper by the same amount. After seconds *
        // 4 steps it gives up without failing, and the caller's assertion judges the outcome.
        repeat(seconds * 4) { if (until()) return; Thread.sleep(250); idle(250) }
    }

    @Test fun shulSavedFromTomorrowAndThreeMinutesInsideOpenTheStrictLock() {
        Setup.debuggable(); Setup.workday()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        prefs().testLoc = "31.7000,35.2000,12"
        ShulActivity.open(app, true)
        val save = Setup.started(ShulActivity::class.java).get()
        val action = save.window.decorView.all(Button::class.java).first { it.text == "📍 לשמור את המקום הזה" }
        // The save button is shown only once the screen has a fix, so this waits up to 12 seconds
        // for it.
        runUntil(12) { action.isShown }
        action.performClick(); idle()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        d.window!!.decorView.all(EditText::class.java).single().setText("הגדול")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val saved = Shul.list(prefs()).single()
        assertEquals("הגדול", saved.name)
        // A shul saved from the screen counts only from tomorrow, so the unlock below needs a
        // second shul with validNow.
        assertEquals(LocalDate.now().plusDays(1), saved.from)

        // About 33 m (0.0003°) north of the test fix, so that fix lies inside it.
        Shul.add(app, 31.7003, 35.2000, "קרוב", validNow = true)
        Setup.strict("shul").apply { testDwell = 2; testLoc = "31.7000,35.2000,12,mock" }
        ShulActivity.open(app, false)
        val mock = Setup.started(ShulActivity::class.java)
        runUntil(4) { false }
        // The mock fix is reported as not counted, and the strict lock stays closed.
        assertEquals("זוהה מיקום מדומה – לא נחשב.", status(mock.get()))
        assertFalse(Logic.strictOpened(app))
        // Ends this screen before the next one opens, so only one screen is listening and ticking.
        mock.pause().destroy()

        prefs().testLoc = "31.7000,35.2000,12"
        ShulActivity.open(app, false)
        Setup.started(ShulActivity::class.java)
        // With the plain fix inside the near shul, the lock opens within 10 seconds and today is
        // marked done.
        runUntil(10) { Logic.strictOpened(app) }
        assertTrue(Logic.strictOpened(app))
        assertTrue(prefs().done(LocalDate.now()) != null)
    }

    /** Unlock mode: the refusal and "location is off" stay through the tick loop; "searching" once listening. */
    @Test fun unlockModeKeepsRefusalAndLocationOffUntilListening() {
        Setup.workday()
        Shul.add(app, 31.7, 35.2, "קרוב", validNow = true)
        Setup.strict("shul")
        ShulActivity.open(app, false)
        val refused = Setup.started(ShulActivity::class.java).get()
        val ask = shadowOf(refused).lastRequestedPermission
        // Answers the screen's own permission request with a denial for every permission it asked
        // for.
        refused.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Five seconds of looper time let the tick loop run, and the refusal text must still be
        // shown after them.
        idle(5000)
        assertEquals("בלי הרשאת מיקום מדויק אי אפשר לפתוח לפי בית כנסת. הטלפון ייפתח בסוף הזמן.", status(refused))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // Location is off in the shadow. Once it is enabled, the text should turn to searching
        // within another five seconds of looper time.
        lm.setLocationEnabled(false)
        ShulActivity.open(app, false)
        val off = Setup.started(ShulActivity::class.java).get()
        idle(5000)
        assertEquals("המיקום בטלפון כבוי.", status(off))
        lm.setLocationEnabled(true)
        idle(5000)
        assertEquals("מחפש מיקום…", status(off))
    }
}
