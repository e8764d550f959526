/*
 * Checks the calendar, sun times, the lock and strict-window rules, the alarm schedule, the streak
 * and the shul check on fixed dates, with the JVM zone set to Asia/Jerusalem before each test.
 * Most tests set fields on Prefs and then call Logic or Scheduler with an explicit time, so they
 * do not hang on the real clock. The streak test counts back from the real today instead.
 */
package com.callera.tefillin

import android.location.Location
import com.callera.tefillin.Setup.app
import com.callera.tefillin.Setup.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/** The rules the jobs rest on, on fixed dates in Jerusalem. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val wed = LocalDate.of(2026, 12, 16)
    private val sat = LocalDate.of(2026, 12, 19)
    /**
     * Reads the default zone at each call, so times built here are Jerusalem times only after
     * jerusalem() has run.
     */
    private fun at(d: LocalDate, h: Int, m: Int = 0) = d.atTime(h, m).atZone(ZoneId.systemDefault())

    /**
     * Set before each test because Setup's helpers change the JVM default zone with
     * TimeZone.setDefault.
     */
    @Before fun jerusalem() { TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jerusalem")) }

    @Test fun calendarKnowsShabbatFestivalsMoedAndAv() {
        assertEquals(DayKind(true, "שבת"), Luach.kind(sat))
        assertEquals(DayKind(false), Luach.kind(wed))
        assertEquals(DayKind(true, "יום כיפור"), Luach.kind(LocalDate.of(2026, 9, 21)))
        assertEquals(DayKind(false, "חול המועד סוכות", moed = true), Luach.kind(LocalDate.of(2026, 9, 28)))
        assertTrue(Luach.kind(LocalDate.of(2026, 7, 23)).av)
        assertTrue(Luach.kind(LocalDate.of(2025, 8, 3)).av)      // 10 Av, the fast put off from Shabbat
        assertFalse(Luach.kind(LocalDate.of(2026, 7, 24)).av)
        assertEquals("ו׳ בטבת תשפ״ז", Luach.hebrewDate(wed))
    }

    @Test fun sunTimesAndTheirFallback() {
        val s = Sun.sunset(LocalDate.of(2026, 6, 21), 31.778, 35.235)!!
        // Accepts a sunset within 240 seconds, four minutes either way, of 19:48 on the June
        // solstice at these coordinates.
        assertTrue(Math.abs(s.toLocalTime().toSecondOfDay() - LocalTime.of(19, 48).toSecondOfDay()) < 240)
        assertTrue(Sun.misheyakir(wed, 31.778, 35.235)!!.hour in 5..6)
        // At latitude 89 in December the sun does not set, and Logic.day falls back to 18:00 local
        // time, as the next line checks.
        prefs().apply { lat = 89.0; lon = 0.0 }
        assertEquals(at(wed, 18), Logic.day(prefs(), wed).sunset)
        // 5_430_000 ms is 90.5 minutes, shown as 1 hour and 31 minutes, so the half minute counts
        // up.
        assertEquals("1 שע׳ ו-31 דק׳", Logic.left(5_430_000))
        // Negative time left shows as zero minutes, and a whole two hours shows no minutes part.
        assertEquals("0 דק׳", Logic.left(-5))
        assertEquals("2 שע׳", Logic.left(7_200_000))
    }

    @Test fun lockIsWantedFromItsStartUntilDoneSnoozeOrSunset() {
        val p = prefs().apply { lockConsent = true; lockMorning = true; morningOn = true; morning = LocalTime.of(8, 0) }
        assertFalse(Logic.lockWanted(app, at(wed, 7, 59)))
        assertTrue(Logic.lockWanted(app, at(wed, 8, 0)))
        // The lock runs from the 08:00 morning time and is no longer wanted at sunset, nor on
        // Shabbat at any hour.
        assertFalse(Logic.lockWanted(app, Logic.day(p, wed).sunset))
        assertFalse(Logic.lockWanted(app, at(sat, 9)))
        // A snooze until 09:00 turns the lock off before that instant and lets it back from 09:00
        // itself.
        p.snoozeUntil = at(wed, 9).toInstant().toEpochMilli()
        assertFalse(Logic.lockWanted(app, at(wed, 8, 30)))
        assertTrue(Logic.lockWanted(app, at(wed, 9)))
        // With the sunset lock instead, the lock starts 30 minutes before sunset, and a done mark
        // turns it off.
        p.lockMorning = false; p.lockSunset = true
        assertEquals(Logic.day(p, wed).sunset.minusMinutes(30), Logic.lockStart(p, Logic.day(p, wed)))
        p.setDone(wed, "08:10")
        assertFalse(Logic.lockWanted(app, Logic.day(p, wed).sunset.minusMinutes(10)))
    }

    @Test fun strictWindowOverridesDoneEndsAtSunsetAndOpensOnlyEarly() {
        val p = prefs().apply { strictOn = true; strictStart = LocalTime.of(16, 0); strictMin = 120 }
        val day = Logic.day(p, wed)
        // The window starts at 16:00 and ends at the day's sunset, which in Jerusalem in December
        // comes before 16:00 plus strictMin's 120 minutes. Shabbat has no window.
        assertEquals(at(wed, 16) to day.sunset, Logic.strictWindow(p, day))
        assertNull(Logic.strictWindow(p, Logic.day(p, sat)))
        p.strictStart = LocalTime.of(7, 0); p.setDone(wed, "06:50")
        // Unlike the ordinary lock, the strict window wants the lock at 07:30 although the day was
        // marked done at 06:50. At 09:00, 120 minutes after 07:00, it has ended.
        assertTrue(Logic.lockWanted(app, at(wed, 7, 30)))
        assertFalse(Logic.strictActive(app, at(wed, 9)))
        // A pause until 07:31 stops the lock at 07:30 but is not an opening. A pause reaching
        // 09:00, the window's end, is.
        p.strictPause = at(wed, 7, 31).toInstant().toEpochMilli()
        assertFalse(Logic.lockWanted(app, at(wed, 7, 30)))
        assertFalse(Logic.strictOpened(app, at(wed, 7, 30)))
        p.strictPause = at(wed, 9).toInstant().toEpochMilli()
        assertTrue(Logic.strictOpened(app, at(wed, 7, 30)))
    }

    @Test fun scheduleSkipsShabbatAndAlwaysHasANextEvent() {
        prefs().apply { noonOn = true; noon = LocalTime.of(13, 0) }
        // From 06:00 on Shabbat no event falls on Shabbat, and the first one is a refresh at 00:05
        // the next day.
        val onSat = Scheduler.events(app, at(sat, 6))
        assertTrue(onSat.none { it.first.toLocalDate() == sat })
        assertEquals(Scheduler.T_REFRESH to at(sat.plusDays(1), 0, 5), onSat.first().let { it.second to it.first })
        val onWed = Scheduler.events(app, at(wed, 6)).filter { it.first.toLocalDate() == wed }
        // On a Wednesday the day's events come in time order. With no morning time set here, the
        // morning one falls at 07:30.
        assertEquals(listOf(Scheduler.T_MORNING, Scheduler.T_NOON, Scheduler.T_SUNSET), onWed.map { it.second })
        assertEquals(at(wed, 7, 30), onWed[0].first)
    }

    @Test fun streakSkipsDaysWithoutTefillinAndAnOpenToday() {
        val p = prefs()
        var d = LocalDate.now().minusDays(1)
        repeat(3) {
            // Walks back from yesterday past the days Logic.skip excludes and marks three tefillin
            // days done.
            while (Logic.skip(p, Luach.kind(d))) d = d.minusDays(1)
            p.setDone(d, "07:00"); d = d.minusDays(1)
        }
        assertEquals(3, Logic.streak(p))
        p.setDone(LocalDate.now(), "07:00")
        // Today's mark adds to the streak only when today is itself a day that is not skipped.
        assertEquals(if (Logic.skip(p, Luach.kind(LocalDate.now()))) 3 else 4, Logic.streak(p))
    }

    @Test fun shulCheckJudgesAccuracyDistanceAndValidity() {
        fun fix(lat: Double, acc: Float) = Location("gps").apply {
            latitude = lat; longitude = 35.2; accuracy = acc
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        assertEquals(Shul.Check.NoPlaces, Shul.check(app, fix(31.7, 10f)))
        Shul.add(app, 31.7, 35.2, "a|b;c")
        // A shul added without validNow is not yet counted by the check. Its stored name has '|'
        // and ';' turned into spaces.
        assertEquals(Shul.Check.NoPlaces, Shul.check(app, fix(31.7, 10f)))
        assertEquals("a b c", Shul.list(prefs()).single().name)
        Shul.add(app, 31.71, 35.2, "", validNow = true)
        // An 80 m accuracy gives Weak even at a fix 0.01° (about 1.1 km) from the shul. With 10 m
        // accuracy the same fix is Far, and 31.7104, about 44 m away, is Inside.
        assertTrue(Shul.check(app, fix(31.7, 80f)) is Shul.Check.Weak)
        assertTrue(Shul.check(app, fix(31.7, 10f)) is Shul.Check.Far)
        assertTrue(Shul.check(app, fix(31.7104, 10f)) is Shul.Check.Inside)
        // Five shuls in all were added, and the list is held at Shul.MAX.
        repeat(3) { Shul.add(app, 31.0, 35.0, "x") }
        assertEquals(Shul.MAX, Shul.list(prefs()).size)
    }
}
