/*
 * Responds to the reminder alarm and to system broadcasts for boot, clock, date, time zone, app
 * update and exact-alarm permission changes by rerunning reminder maintenance, weather scheduling
 * and widget updates off the main thread.
 */
package io.github.quatetix.calendar

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CalendarAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns at once, so unexpected broadcasts do no work.
        if (intent.action !in setOf(
                "io.github.quatetix.calendar.REMIND",
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED
            )
        ) return

        // Keep the broadcast alive while reminders, weather scheduling and widgets are refreshed
        // on a background thread.
        val pending = goAsync()
        Thread {
            try {
                CalendarReminders.maintain(context)
                WidgetWeatherScheduler.reconcile(context)
                UpcomingWidget.updateAll(context)
            } finally {
                // Running this in finally ends the async broadcast even when a step throws.
                pending.finish()
            }
        }.start()
    }
}
