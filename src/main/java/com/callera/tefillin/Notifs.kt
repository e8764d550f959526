/*
 * Builds the app's notifications on two channels: a high-importance one for reminders and a
 * low-importance one for the lock. Both builders create the channels first, so either can run
 * before any other setup. remind posts under one fixed id, so a new reminder replaces the last one
 * and cancelReminders removes it. lockNotification only returns its notification for the caller to
 * post.
 */
package com.callera.tefillin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.ZonedDateTime

/** Notification channels, the reminder (with its "done" action) and the lock's foreground notice. */
object Notifs {
    private const val CH_REMIND = "remind"
    private const val CH_LOCK = "lock"
    private const val ID_REMIND = 1

    private fun nm(c: Context) = c.getSystemService(NotificationManager::class.java)

    /**
     * Creating a channel that already exists leaves its importance unchanged, so repeating this
     * call does no harm.
     */
    fun channels(c: Context) = nm(c).createNotificationChannels(listOf(
        NotificationChannel(CH_REMIND, "תזכורות", NotificationManager.IMPORTANCE_HIGH),
        NotificationChannel(CH_LOCK, "נעילה", NotificationManager.IMPORTANCE_LOW)))

    /** From API 33 this is false until POST_NOTIFICATIONS is granted. */
    fun allowed(c: Context): Boolean = nm(c).areNotificationsEnabled()

    /**
     * An explicit, immutable intent to the main screen, used as the tap action of both
     * notifications.
     */
    private fun openApp(c: Context) = PendingIntent.getActivity(c, 0,
        Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)

    fun remind(c: Context, title: String, text: String) {
        channels(c)
        // The done action broadcasts ACTION_DONE to AlarmReceiver without opening the app.
        val done = PendingIntent.getBroadcast(c, 2,
            Intent(c, AlarmReceiver::class.java).setAction(AlarmReceiver.ACTION_DONE), PendingIntent.FLAG_IMMUTABLE)
        nm(c).notify(ID_REMIND, Notification.Builder(c, CH_REMIND)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title).setContentText(text)
            .setContentIntent(openApp(c)).setAutoCancel(true)
            .addAction(Notification.Action.Builder(null, "הנחתי ✓", done).build())
            .build())
    }

    fun cancelReminders(c: Context) = nm(c).cancel(ID_REMIND)

    fun lockNotification(c: Context, preview: Boolean, strictEnd: ZonedDateTime?): Notification {
        channels(c)
        return Notification.Builder(c, CH_LOCK)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(when {
                // A preview wins over a strict end time; with neither, the title says the lock
                // lasts until done is marked.
                preview -> "תצוגה מקדימה של מסך הנעילה"
                strictEnd != null -> "נעילה מחייבת עד ${strictEnd.format(Logic.HM)}"
                else -> "נעול עד שמסמנים שהנחת תפילין"
            })
            .setContentIntent(openApp(c)).setOngoing(true)
            .build()
    }
}
