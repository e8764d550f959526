package com.callera.tefillin

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime

/**
 * Single-alarm scheduler. Only ONE PendingIntent (request code 1) is registered
 * at a time, always pointing at the next event. A refresh event for shortly after
 * next midnight is always present, so there is always a next alarm.
 */
object Scheduler {

    const val ACTION_FIRE = "com.callera.tefillin.FIRE"
    const val EXTRA_TYPE = "type"
    const val T_MORNING = "morning"
    const val T_NOON = "noon"
    const val T_SUNSET = "sunset"
    const val T_LOCK = "lock"
    const val T_REFRESH = "refresh"

    /** Sorted firing events for today and tomorrow. */
    fun events(c: Context, now: ZonedDateTime): List<Pair<ZonedDateTime, String>> {
        val p = Prefs(c)
        val out = mutableListOf<Pair<ZonedDateTime, String>>()
        // Tomorrow is included so that a next alarm exists after today's last event.
        for (i in 0..1) {
            val date = now.toLocalDate().plusDays(i.toLong())
            val day = Logic.day(p, date)

            // The strict-window lock is added even on skipped or already-done days.
            Logic.strictWindow(p, day)?.let { (from, _) -> out.add(from to T_LOCK) }

            if (!Logic.skip(p, day.kind) && p.done(day.date) == null) {
                if (p.morningOn && !day.kind.av)
                    // The morning reminder is left out on `av` days. The zone is taken from that
                    // day's sunset.
                    out.add(day.date.atTime(p.morning).atZone(day.sunset.zone) to T_MORNING)
                if (p.noonOn)
                    out.add(day.date.atTime(p.noon).atZone(day.sunset.zone) to T_NOON)
                out.add(day.sunset.minusMinutes(p.before.toLong()) to T_SUNSET)
                if (p.lockConsent)
                    Logic.lockStart(p, day)?.let { out.add(it to T_LOCK) }
            }
        }
        val nowMs = now.toInstant().toEpochMilli()
        if (p.snoozeUntil > nowMs)
            // The ends of a snooze and of a strict pause fire a lock event, so the lock is
            // re-evaluated then.
            out.add(ZonedDateTime.ofInstant(Instant.ofEpochMilli(p.snoozeUntil), now.zone) to T_LOCK)
        if (p.strictPause > nowMs)
            out.add(ZonedDateTime.ofInstant(Instant.ofEpochMilli(p.strictPause), now.zone) to T_LOCK)
        // Always-present future event so there is always a next alarm.
        out.add(now.toLocalDate().plusDays(1).atTime(0, 5).atZone(now.zone) to T_REFRESH)
        return out.sortedBy { it.first }
    }

    /**
     * Events at exactly `now` are skipped because only events strictly after it qualify. Another
     * call is needed to set the following alarm.
     */
    fun reschedule(c: Context, canStartNow: Boolean) {
        val now = ZonedDateTime.now()
        val am = c.getSystemService(AlarmManager::class.java)

        var next = events(c, now).firstOrNull { it.first.isAfter(now) }

        // A lock is wanted now: start it directly when allowed, otherwise fire in ~3s.
        if (Logic.lockWanted(c, now)) {
            if (canStartNow) LockService.start(c)
            else next = now.plusSeconds(3) to T_LOCK
        }

        // While strict mode is active, fire at least once a minute.
        if (Logic.strictActive(c, now)) {
            val t = now.plusSeconds(60)
            // An earlier event is kept. The 60 s tick only replaces events further away.
            if (next == null || next.first.isAfter(t)) next = t to T_LOCK
        }

        val type = next?.second ?: T_REFRESH
        // PendingIntent matching ignores extras, so this cancels the single request-code-1 alarm
        // whatever `type` it was created with.
        am.cancel(pending(c, type))
        if (next == null) return
        val triggerMs = next.first.toInstant().toEpochMilli()
        // FLAG_UPDATE_CURRENT replaces the type extra on the existing PendingIntent instead of
        // creating a second one.
        val pi = pending(c, type)
        // Without exact-alarm permission the alarm is inexact and may fire late while the device
        // idles.
        if (Logic.canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
    }

    private fun pending(c: Context, type: String): PendingIntent =
        PendingIntent.getBroadcast(
            c, 1,
            Intent(c, AlarmReceiver::class.java).setAction(ACTION_FIRE).putExtra(EXTRA_TYPE, type),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
