/*
 * Handles two broadcasts: a scheduled reminder alarm and the done action. For a reminder, it
 * builds today's Day from Prefs. It posts the morning, noon or sunset text only when the day is
 * not blocked. It then asks Scheduler for the next alarm. The done action hands off to
 * Logic.markDone.
 */
package com.callera.tefillin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.ZonedDateTime

/** Receiver לתזכורות המתוזמנות ולסימון "הונח". */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        when (i.action) {
            Scheduler.ACTION_FIRE -> {
                val p = Prefs(c); val today = Logic.day(p)
                val type = i.getStringExtra(Scheduler.EXTRA_TYPE)
                // אין תזכורת ביום מדולג, אחרי שסומן או אחרי השקיעה
                val blockedNow = Logic.skip(p, today.kind) || p.done(today.date) != null ||
                    !ZonedDateTime.now().isBefore(today.sunset)
                if (!blockedNow) {
                    val sunsetAt = today.sunset.format(Logic.HM)
                    // An unknown or missing type posts nothing but still reaches the reschedule
                    // below.
                    when (type) {
                        Scheduler.T_MORNING -> Notifs.remind(c,
                            "בוקר טוב! הנחת תפילין?", "השקיעה היום ב-$sunsetAt. הסדר המלא באפליקציה.")
                        Scheduler.T_NOON -> Notifs.remind(c,
                            "תזכורת צהריים: תפילין", "השקיעה היום ב-$sunsetAt.")
                        Scheduler.T_SUNSET -> Notifs.remind(c,
                            "עוד ${p.before} דק׳ לשקיעה – תפילין", "השקיעה היום ב-$sunsetAt.")
                    }
                }
                // מתזמנים תמיד את התזכורת הבאה
                Scheduler.reschedule(c, true)
            }
            // Any other action is ignored.
            ACTION_DONE -> Logic.markDone(c)
        }
    }
    companion object { const val ACTION_DONE = "com.callera.tefillin.DONE" }
}
