/*
 * Checks the lock overlay started by the lock alarm, in both its ordinary and strict forms, going
 * through the real broadcast, service and preferences. The ordinary lock must end on done or after
 * one of three snoozes. The strict lock must ignore done, refuse setting changes while active,
 * pause only for an emergency call and stop when its window ends. The friend code must be stored
 * only as a salted hash, block the day after five wrong entries and open only once.
 */
package com.callera.tefillin

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.callera.tefillin.Setup.all
import com.callera.tefillin.Setup.app
import com.callera.tefillin.Setup.click
import com.callera.tefillin.Setup.idle
import com.callera.tefillin.Setup.open
import com.callera.tefillin.Setup.overlay
import com.callera.tefillin.Setup.prefs
import com.callera.tefillin.Setup.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 9, 12, 13 and 14: the lock until done, the strict lock and its friend code. */
@RunWith(RobolectricTestRunner::class)
class LockTest {
    private lateinit var day: java.time.LocalDate
    /**
     * Each test starts on a workday, with permissions granted and with no app screen recorded as
     * shown.
     */
    @Before fun setUp() { day = Setup.workday(); Setup.grants(); Setup.noScreenShown() }

    /**
     * Allows 5 s between the moment a snooze was computed and the moment it is checked.
     */
    private fun near(expected: Long, actual: Long) = assertTrue(Math.abs(expected - actual) < 5_000)

    /** What the alarm does when the lock's time comes: AlarmReceiver re-arms and starts LockService. */
    private fun lockAlarm(): LockService {
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).setAction(Scheduler.ACTION_FIRE)
            .putExtra(Scheduler.EXTRA_TYPE, Scheduler.T_LOCK))
        idle()
        return Setup.startedLock().get()
    }

    @Test fun lockShowsUntilDoneAndHoldReadAndPhonePause() {
        // A morning time 10 minutes ago makes the lock due as soon as the alarm fires.
        prefs().apply { lockConsent = true; lockMorning = true; morning = Setup.now().minusMinutes(10) }
        var s = lockAlarm()
        var v = overlay(s)!!
        assertEquals("עוד לא הנחת תפילין היום", v.text(R.id.lk_title))
        assertTrue(v.text(R.id.lk_ss).contains("נשארו"))
        v.click(R.id.lk_done)
        assertNotNull(prefs().done(day))
        // On the ordinary lock, done stops the service.
        assertEquals(LockService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Destroying the service by hand removes its overlay.
        s.onDestroy()
        assertNull(overlay(s))

        prefs().setDone(day, null)
        s = lockAlarm(); v = overlay(s)!!
        val hold = v.findViewById<View>(R.id.lk_hold)
        // Only ACTION_DOWN is sent; after 3.1 s of looper time the hold counts as complete and
        // gives a 30-minute snooze.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle(3_100)
        near(System.currentTimeMillis() + 30 * 60_000, prefs().snoozeUntil)
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertFalse(Logic.lockWanted(app))

        // Each snooze is reset to 0 so the next alarm finds the lock wanted again.
        prefs().snoozeUntil = 0
        s = lockAlarm()
        // Reading the order gives a 20-minute snooze, while the phone button gives 15.
        overlay(s)!!.click(R.id.lk_read)
        near(System.currentTimeMillis() + 20 * 60_000, prefs().snoozeUntil)
        assertEquals(NusachActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        prefs().snoozeUntil = 0
        s = lockAlarm()
        overlay(s)!!.click(R.id.lk_phone)
        near(System.currentTimeMillis() + 15 * 60_000, prefs().snoozeUntil)
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun strictLockStartsNowOnConfirmStaysAfterDoneRefusesEditsPausesForEmergencyAndEndsWithItsWindow() {
        // A start 30 minutes ahead lets the switch turn on without starting the lock yet.
        prefs().strictStart = Setup.now().plusMinutes(30)
        val a = open(MainActivity::class.java)
        a.click(R.id.sw_strict)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(prefs().strictOn)
        assertNull(shadowOf(app).nextStartedService)
        a.click(R.id.btn_strict_start)
        // Moving the start 5 minutes into the past makes the app ask for confirmation to start the
        // lock now.
        val start = Setup.now().minusMinutes(5)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(start.hour, start.minute) }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val startsNow = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("הנעילה תתחיל עכשיו", shadowOf(startsNow).title)
        startsNow.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(start, prefs().strictStart)
        val s = Setup.startedLock().get(); val v = overlay(s)!!
        assertTrue(v.text(R.id.lk_title).startsWith("🔒 הטלפון נעול עד "))
        // The strict lock hides the hold-to-snooze control.
        assertEquals(View.GONE, v.findViewById<View>(R.id.lk_hold).visibility)
        v.click(R.id.lk_done)
        assertNotNull(prefs().done(day))
        // Unlike the ordinary lock, done leaves the strict lock running and only marks the day.
        assertNull(shadowOf(app).nextStoppedService)
        assertTrue(v.text(R.id.lk_done).startsWith("✓ סומן ב-"))
        assertTrue(Logic.lockWanted(app))

        // While the strict lock runs, the switch stays on and a toast explains why. The length
        // button opens no dialog, so the latest dialog is still the earlier confirmation.
        a.click(R.id.sw_strict)
        assertTrue(prefs().strictOn)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("הנעילה המחייבת פעילה עכשיו"))
        a.click(R.id.btn_strict_len)
        assertEquals(startsNow, ShadowAlertDialog.getLatestAlertDialog())

        v.click(R.id.lk_emergency)
        // The emergency button pauses the lock for about one minute, stops the service and dials
        // 112.
        near(System.currentTimeMillis() + 60_000, prefs().strictPause)
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertEquals("tel:112", shadowOf(app).nextStartedActivity.data.toString())

        prefs().strictPause = 0   // the minute has passed
        val again = lockAlarm()
        assertNotNull(overlay(again))
        // With the start 61 minutes back, the default 60-minute window has ended; one second of
        // looper time is enough for the service to stop itself.
        prefs().strictStart = Setup.now().minusMinutes(61)   // the window's end has come
        idle(1_000)
        assertTrue(shadowOf(again).isStoppedBySelf)
    }

    @Test fun friendCodeIsKeptHashedOpensOnceAndFiveWrongBlockTheDay() {
        val a = open(MainActivity::class.java)
        a.click(R.id.btn_strict_unlock)
        // Item 2 of the unlock choices is the friend code.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); idle()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // The same code goes into every EditText in the dialog.
        d.window!!.decorView.all(EditText::class.java).forEach { it.setText("4321") }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("friend", prefs().strictUnlock)
        assertEquals(Logic.sha(prefs().friendSalt + "4321"), prefs().friendHash)
        // No stored preference value contains the code in plain form.
        assertFalse(prefs().stored().contains("4321"))

        Setup.strict("friend")
        val s = lockAlarm(); val v = overlay(s)!!
        fun enter(code: String) { v.click(R.id.lk_friend); v.findViewById<EditText>(R.id.lk_code).setText(code); v.click(R.id.lk_code_ok) }
        // Five wrong entries use up the day, and the right code entered afterwards still fails.
        repeat(5) { enter("1111") }
        assertEquals("5 ניסיונות שגויים. היום הטלפון ייפתח בסוף הזמן.", v.text(R.id.lk_msg))
        assertFalse(v.findViewById<Button>(R.id.lk_friend).isEnabled)
        enter("4321")
        assertFalse(Logic.strictOpened(app))

        // Clearing the count acts as a new day for the friend code.
        prefs().friendFails = ""   // a new day
        idle(1_000)
        enter("4321")
        assertTrue(Logic.strictOpened(app))
        assertNotNull(prefs().done(day))
        // A successful code clears the stored hash, so the code opens only once.
        assertEquals("", prefs().friendHash)
        assertFalse(Logic.lockWanted(app))
    }

    /**
     * Joins every stored value into one string, used to check that the plain code is absent.
     */
    private fun Prefs.stored() = app.getSharedPreferences("tefillin", 0).all.values.joinToString()
}
