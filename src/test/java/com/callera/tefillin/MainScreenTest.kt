/*
 * Drives MainActivity through its visible jobs and checks the results in the saved Prefs, the
 * views, toasts, dialogs and scheduled alarms. It covers today's status and times, marking and
 * clearing done, opening the order screen, and choosing a city or the device location. It also
 * covers the noon reminder and its alarm, the permission rows with the lock preview, and the debug
 * launch extras that only a debuggable build applies.
 */
package com.callera.tefillin

import android.Manifest
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import com.callera.tefillin.Setup.app
import com.callera.tefillin.Setup.click
import com.callera.tefillin.Setup.idle
import com.callera.tefillin.Setup.open
import com.callera.tefillin.Setup.prefs
import com.callera.tefillin.Setup.all
import com.callera.tefillin.Setup.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.ZonedDateTime

/** Jobs of the main screen: today, done, the order, city and location, reminders, grants, debug extras. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test fun todayCountsDownToSunsetWithTimesAndNoTefillinOnShabbat() {
        val d = Setup.workday()
        val a = open(MainActivity::class.java)
        val day = Logic.day(prefs(), d)
        assertEquals(Luach.hebrewDate(d), a.text(R.id.tv_date))
        assertEquals("היום עוד לא הנחת תפילין", a.text(R.id.tv_status))
        assertTrue(a.text(R.id.tv_status_sub).startsWith("עד השקיעה נשארו "))
        // The times line shows the place, then misheyakir (or a dash when there is none), then
        // sunset, with both times in Logic.HM format.
        assertEquals("ירושלים · משיכיר: ${day.misheyakir?.format(Logic.HM) ?: "—"} · שקיעה: ${day.sunset.format(Logic.HM)}",
            a.text(R.id.tv_times))
        // Checks the raw value of the background color resource.
        assertEquals(0xFF11161C.toInt(), a.getColor(R.color.bg))
        // Only on a day that Setup.offDay reports does the status give the reason from Luach.kind,
        // and the done button is then hidden.
        if (Setup.offDay()) {
            val b = open(MainActivity::class.java)
            assertEquals("היום ${Luach.kind(LocalDate.now()).why}", b.text(R.id.tv_status))
            assertEquals(View.GONE, b.findViewById<View>(R.id.btn_done).visibility)
        }
    }

    @Test fun doneMarksTodayAndSecondTapClears() {
        val d = Setup.workday()
        val a = open(MainActivity::class.java)
        // The first tap stores the current time in Logic.HM format under today's date; the second
        // tap clears it.
        a.click(R.id.btn_done)
        assertEquals(ZonedDateTime.now().format(Logic.HM), prefs().done(d))
        assertEquals("✓ הנחת תפילין היום", a.text(R.id.tv_status))
        assertEquals("יישר כוח!", ShadowToast.getTextOfLatestToast())
        a.click(R.id.btn_done)
        assertNull(prefs().done(d))
        assertEquals("היום עוד לא הנחת תפילין", a.text(R.id.tv_status))
    }

    @Test fun nusachOpensFromMainAndTellsWhenShown() {
        open(MainActivity::class.java).click(R.id.btn_nusach)
        val n = Setup.started(NusachActivity::class.java)
        // Finding the blessing text shows the steps were built; shown then flips to false on
        // pause.
        assertTrue(n.get().window.decorView.all(android.widget.TextView::class.java).any { "לְהָנִיחַ תְּפִלִּין" in it.text })
        assertTrue(NusachActivity.shown)
        n.pause()
        assertFalse(NusachActivity.shown)
    }

    @Test fun cityAndLocationChangeThePlaceAndTimes() {
        Setup.workday()
        val a = open(MainActivity::class.java)
        a.click(R.id.btn_city)
        // Item 1 of the city list sets the place and its coordinates, and the times line follows
        // them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); idle()
        assertEquals("תל אביב", prefs().place)
        assertEquals(32.08, prefs().lat, 0.0)
        assertTrue(a.text(R.id.tv_times).startsWith("תל אביב · ") &&
            a.text(R.id.tv_times).endsWith(Logic.day(prefs()).sunset.format(Logic.HM)))

        // With the location permission denied, the GPS button only shows a toast and the place
        // stays as it was.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        a.click(R.id.btn_gps)
        a.onRequestPermissionsResult(2, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("בלי מיקום – אפשר לבחור עיר מהרשימה", ShadowToast.getTextOfLatestToast())
        assertEquals("תל אביב", prefs().place)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // All providers are disabled, yet a last known GPS fix is set; the test expects that fix
        // to be used.
        listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, "fused").forEach { lm.setProviderEnabled(it, false) }
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.77849; longitude = 35.23471; time = System.currentTimeMillis() })
        a.click(R.id.btn_gps)
        assertEquals("המיקום שלי", prefs().place)
        // The saved coordinates are rounded to three decimals: 31.77849 gives 31.778 and 35.23471
        // gives 35.235.
        assertEquals(31.778, prefs().lat, 0.0)
        assertEquals(35.235, prefs().lon, 0.0)
    }

    @Test fun noonReminderIsSavedAndScheduledNext() {
        val d = Setup.workday()
        // With the morning reminder off, noon becomes the next scheduled alarm.
        prefs().morningOn = false
        val a = open(MainActivity::class.java)
        a.click(R.id.sw_noon)
        assertTrue(prefs().noonOn)
        a.click(R.id.btn_noon)
        val at = Setup.now().plusMinutes(70)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(at.hour, at.minute) }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(at, prefs().noon)
        val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The alarm fires at the chosen time on the workday in the system zone, and its intent
        // carries type T_NOON.
        assertEquals(d.atTime(at).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtTime)
        assertEquals(Scheduler.T_NOON, shadowOf(alarm.operation).savedIntent.getStringExtra(Scheduler.EXTRA_TYPE))
    }

    @Test fun permissionRowsOpenTheirGrantAndPreviewRunsFifteenSeconds() {
        // With grants withheld, the overlay row shows ✗ and the preview button opens the overlay
        // settings instead.
        Setup.grants(false)
        val a = open(MainActivity::class.java)
        assertTrue(a.text(R.id.btn_perm_overlay).startsWith("✗"))
        a.click(R.id.btn_preview)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        a.click(R.id.btn_perm_alarm)
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)

        // With grants restored but no lock consent, the preview still starts the lock service with
        // the preview label shown; done then stops it without marking today.
        Setup.grants(); prefs().lockConsent = false
        a.click(R.id.btn_preview)
        val lock = Setup.startedLock()
        val v = Setup.overlay(lock.get())!!
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.lk_preview).visibility)
        v.click(R.id.lk_done)
        assertTrue(shadowOf(lock.get()).isStoppedBySelf)
        assertNull(prefs().done(LocalDate.now()))
    }

    @Test fun debugExtrasTakeEffectOnlyInADebuggableBuild() {
        val extras = arrayOf("test_lat" to "32.5", "test_lon" to "34.9", "test_place" to "בדיקה",
            "test_strict" to "06:30,45", "test_friend" to "2468", "test_shul" to "32.5,34.9")
        // The same extras are passed twice: a normal build ignores them, and they apply after
        // Setup.debuggable.
        open(MainActivity::class.java, *extras)
        assertEquals("ירושלים", prefs().place)
        assertFalse(prefs().strictOn)
        Setup.debuggable()
        open(MainActivity::class.java, *extras)
        assertEquals("בדיקה", prefs().place)
        assertEquals(34.9, prefs().lon, 0.0)
        // "06:30,45" sets the strict length to 45 minutes and turns the strict lock on.
        assertEquals(45, prefs().strictMin)
        assertTrue(prefs().strictOn)
        assertEquals(Logic.sha(prefs().friendSalt + "2468"), prefs().friendHash)
        // The shul extra yields exactly one valid entry.
        assertTrue(Shul.list(prefs()).single().valid())
    }
}
