package io.github.quatetix.calendar

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import java.time.Clock
import java.time.ZoneId
import kotlin.concurrent.thread
import org.json.JSONObject

/** Posts events' alerts once each as notifications and keeps one alarm set for the next one. */
object CalendarReminders {
    private const val CHANNEL = "reminders"
    private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    /** The wall clock; tests move it. */
    internal var clock: Clock = Clock.systemUTC()

    fun start(context: Context) {
        channel(context)
        reconcile(context)
    }

    /** The core is read off the caller's (often main) thread. */
    fun reconcile(context: Context) {
        thread { maintain(context) }
    }

    @Synchronized
    fun maintain(context: Context) {
        val app = context.applicationContext as Application
        val now = clock.millis() / 1000
        val from = now - 3600
        val due = try {
            objects(CalendarRepository(app).execute(command("reminders", "from" to from, "to" to now + 3 * 86_400, "zone" to ZoneId.systemDefault().id)).getJSONArray("reminders"))
        } catch (e: CalendarFailure) {
            return
        }
        // Shown keys are "occurrence id@at"; those older than the window can't come back.
        val preferences = app.getSharedPreferences("calendar-reminders", Context.MODE_PRIVATE)
        val shown = preferences.getStringSet("shown", emptySet())!!.filter { it.substringAfterLast('@').toLong() >= from }.toMutableSet()
        channel(app)
        val notifications = app.getSystemService(NotificationManager::class.java)
        for (reminder in due.filter { it.getLong("at") <= now }) {
            val key = reminder.getString("id") + "@" + reminder.getLong("at")
            if (shown.add(key)) notifications.notify(key, 0, notification(app, reminder, key))
        }
        preferences.edit().putStringSet("shown", shown).commit()
        val alarms = app.getSystemService(AlarmManager::class.java)
        val alarm = PendingIntent.getBroadcast(app, 0, Intent("io.github.quatetix.calendar.REMIND", null, app, CalendarAlarmReceiver::class.java), FLAGS)
        val next = due.firstOrNull { it.getLong("at") > now }?.getLong("at")?.times(1000)
        when {
            next == null -> alarms.cancel(alarm)
            alarms.canScheduleExactAlarms() -> alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm)
            else -> alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm)
        }
    }

    private fun channel(context: Context) = context.getSystemService(NotificationManager::class.java)
        .createNotificationChannel(NotificationChannel(CHANNEL, "Event reminders", NotificationManager.IMPORTANCE_HIGH))

    private fun notification(context: Context, reminder: JSONObject, key: String): Notification {
        val start = reminder.getLong("start") * 1000
        val open = Intent(context, MainActivity::class.java).putExtra("event", reminder.getString("id")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_aurora_notification)
            .setContentTitle(reminder.getString("title"))
            .setContentText(DateUtils.formatDateTime(context, start, DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME))
            .setCategory(Notification.CATEGORY_EVENT)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, key.hashCode(), open, FLAGS))
            .build()
    }
}
