package com.callera.tefillin

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.AssumptionViolatedException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.TimeZone

/** Shared set-up of the Robolectric tests: the app, the day a test needs, and what the app started. */
object Setup {
    val app: Application get() = RuntimeEnvironment.getApplication()
    fun prefs() = Prefs(app)
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun now(): LocalTime = LocalTime.now().truncatedTo(ChronoUnit.MINUTES)
    /** A strict lock whose 60-minute window began 5 minutes ago, opened early only by [unlock]. */
    fun strict(unlock: String) = prefs().apply {
        strictOn = true; strictStart = now().minusMinutes(5); strictMin = 60; strictUnlock = unlock
    }

    fun grants(on: Boolean = true) {
        ShadowSettings.setCanDrawOverlays(on); ShadowAlarmManager.setCanScheduleExactAlarms(on)
    }
    fun debuggable() { app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE }

    /**
     * The app reads the real clock: this puts now on a day with tefillin, 3 hours before sunset,
     * by choosing the JVM's zone and the place (lat, lon). Where the real sun leaves no such day
     * (Shabbat daytime everywhere), the place is the pole, where the app takes 18:00 as sunset,
     * and today is at least 3 hours before it. Skips the test where neither reaches one.
     */
    fun workday(): LocalDate {
        val p = prefs(); p.moedOn = true; val ahead = Duration.ofHours(3)
        fun today(h: Int): LocalDate? {
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(h)))
            val d = LocalDate.now(); val k = Luach.kind(d)
            return d.takeIf { !k.off && !k.av && LocalTime.now().hour >= 2 }
        }
        for (lat in listOf(31.778, 58.0, -58.0)) for (h in -12..14) {
            val d = today(h) ?: continue; val t = LocalTime.now()
            if (t.plus(ahead).plusMinutes(30) < t) continue
            val target = ZonedDateTime.now().plus(ahead)
            var lon = 0.0
            repeat(2) { lon += Duration.between(target, Sun.sunset(d, lat, lon) ?: return@repeat).toSeconds() / 240.0 }
            if (lon in -180.0..180.0 && Sun.sunset(d, lat, lon) != null) { p.lat = lat; p.lon = lon; return d }
        }
        for (h in -18..18) {
            val d = today(h) ?: continue
            if (Duration.between(LocalTime.now(), LocalTime.of(18, 0)) >= ahead) { p.lat = 90.0; p.lon = 0.0; return d }
        }
        throw AssumptionViolatedException("no day with tefillin within reach of the clock")
    }

    /** A zone whose date is Shabbat or a festival, where one is within reach of the clock. */
    fun offDay(): Boolean = (-12..14).any {
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(it))); Luach.kind(LocalDate.now()).off
    }

    fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, String>): T {
        val i = Intent(app, cls); extras.forEach { (k, v) -> i.putExtra(k, v) }
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    /** Runs the activity that the app started last, as the system would. */
    fun <T : Activity> started(cls: Class<T>): ActivityController<T> {
        val i = shadowOf(app).nextStartedActivity!!
        org.junit.Assert.assertEquals(cls.name, i.component?.className)
        return Robolectric.buildActivity(cls, i).setup()
    }

    /** Runs LockService from the intent that the app started it with. */
    fun startedLock(): ServiceController<LockService> {
        val i = shadowOf(app).nextStartedService!!
        org.junit.Assert.assertEquals(LockService::class.java.name, i.component?.className)
        return Robolectric.buildService(LockService::class.java, i).create().startCommand(0, 1)
    }

    fun overlay(s: LockService): View? = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(WindowManager::class.java))
        .views.lastOrNull { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /** The screens' shown flags are static: an earlier test's screen left in front would hide a strict overlay. */
    fun noScreenShown() { NusachActivity.shown = false; CameraActivity.shown = false; ShulActivity.shown = false }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    /** Every view of a type under [v], e.g. the fields of a dialog. */
    fun <T : View> View.all(cls: Class<T>): List<T> =
        (if (cls.isInstance(this)) listOf(cls.cast(this)) else emptyList()) +
            (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(cls) } else emptyList())
}
