/*
 * Fires AlarmReceiver directly with a reminder type and then checks the shadows of the
 * notification manager and the alarm manager. Each firing first cancels every scheduled alarm, so
 * a count of one afterwards shows that the receiver itself scheduled one new alarm. Setup.workday
 * moves the default zone and place so that today is a day with tefillin.
 */
package com.callera.tefillin

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.callera.tefillin.Setup.app
import com.callera.tefillin.Setup.idle
import com.callera.tefillin.Setup.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.ZonedDateTime

/** Jobs 7 and 8: the alarm's reminder, and marking done from it. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun fire(type: String) {
        // Cancels all alarms so far, so the scheduledAlarms counts below see only what this firing
        // re-armed.
        am.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).setAction(Scheduler.ACTION_FIRE)
            .putExtra(Scheduler.EXTRA_TYPE, type))
        // Drains the main looper so the broadcast is delivered and handled before the test reads
        // the shadows.
        idle()
    }

    @Test fun morningReminderPostsOnAWorkdayNotWhenDoneAndAlwaysRearms() {
        val d = Setup.workday()
        fire(Scheduler.T_MORNING)
        val n = nm.allNotifications.single()
        assertEquals("בוקר טוב! הנחת תפילין?", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(1, am.scheduledAlarms.size)

        // Clears the first reminder so the empty check after the next firing sees only what that
        // firing posted.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        prefs().setDone(d, "06:10")
        fire(Scheduler.T_MORNING)
        assertTrue(nm.allNotifications.isEmpty())
        assertEquals(1, am.scheduledAlarms.size)

        // offDay moves the default zone to an offset whose date is Shabbat or a festival, if any
        // offset reaches one; only then is the off-day case checked, with today's done mark
        // cleared.
        if (Setup.offDay()) {
            prefs().setDone(java.time.LocalDate.now(), null)
            fire(Scheduler.T_MORNING)
            assertTrue(nm.allNotifications.isEmpty())
        }
    }

    @Test fun doneFromTheReminderMarksTodayAndCancelsIt() {
        val d = Setup.workday()
        fire(Scheduler.T_SUNSET)
        // Sends the reminder's single action, which should mark today done at the current minute
        // and remove the notification.
        nm.allNotifications.single().actions.single().actionIntent.send(); idle()
        assertEquals(ZonedDateTime.now().format(Logic.HM), prefs().done(d))
        assertTrue(nm.allNotifications.isEmpty())
    }
}
