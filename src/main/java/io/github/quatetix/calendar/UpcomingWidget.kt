package io.github.quatetix.calendar

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class UpcomingWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = updateAll(context)

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) {
        runCatching { manager.updateAppWidget(id, views(context, agenda(context), options)) }
    }

    companion object {
        /** Redraws every placed Upcoming and Overview widget; never throws. */
        fun updateAll(context: Context) {
            runCatching {
                val manager = AppWidgetManager.getInstance(context) ?: return
                val upcoming = manager.getAppWidgetIds(ComponentName(context, UpcomingWidget::class.java))
                val overview = manager.getAppWidgetIds(ComponentName(context, OverviewWidget::class.java))
                if (upcoming.isEmpty() && overview.isEmpty()) return
                val agenda = agenda(context)
                upcoming.forEach { id -> runCatching { manager.updateAppWidget(id, views(context, agenda, manager.getAppWidgetOptions(id))) } }
                if (overview.isNotEmpty()) runCatching { manager.updateAppWidget(overview, OverviewWidget.views(context, agenda)) }
            }
        }

        // The coming week (inside the month the main screen loads, so its event routes resolve), with Tasks entries.
        private fun agenda(context: Context): WidgetAgenda {
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            return try {
                val from = today.atStartOfDay(zone).toEpochSecond()
                val to = today.plusDays(7).atStartOfDay(zone).toEpochSecond()
                val snapshot = CalendarRepository(context.applicationContext as Application)
                    .execute(command("snapshot", "from" to from, "to" to to, "zone" to zone.id))
                val tasks = objects(snapshot.getJSONArray("calendars")).map(::CalendarItem)
                    .firstOrNull { it.json.optString("kind") == "tasks" && it.visible }
                    ?.let { TaskAgenda.read(context, from, to, it.color).events }.orEmpty()
                val now = ZonedDateTime.now(zone)
                WidgetAgenda(today, (objects(snapshot.getJSONArray("events")).map(::EventItem) + tasks)
                    .filter { it.end > now }.sortedBy(EventItem::start))
            } catch (error: Exception) {
                WidgetAgenda(today, emptyList(), error.message ?: "Calendar unavailable")
            }
        }

        private fun views(context: Context, agenda: WidgetAgenda, options: Bundle): RemoteViews {
            val sizes = WidgetSizing.sizes(options)
            if (sizes.size == 1) return sized(context, agenda, sizes[0])
            return RemoteViews(sizes.associateWith { sized(context, agenda, it) })
        }

        private fun sized(context: Context, agenda: WidgetAgenda, size: SizeF): RemoteViews {
            val layout = WidgetSizing.layout(context, size)
            val views = RemoteViews(context.packageName, when {
                !layout.wide -> R.layout.upcoming_widget_compact
                layout.compact -> R.layout.upcoming_widget
                else -> R.layout.upcoming_widget_wide
            })
            views.setTextViewText(R.id.widget_day, agenda.today.dayOfMonth.toString())
            views.setTextViewText(R.id.widget_date, dateLabel(agenda.today))
            listOf(R.id.widget_day, R.id.widget_title, R.id.widget_date).forEach { views.setOnClickPendingIntent(it, today(context, agenda.today)) }
            rows(context, agenda, views, R.id.widget_empty, R.id.widget_events, layout.rows,
                if (size.width >= 240f) R.layout.widget_event else R.layout.widget_event_compact, R.id.event_time, R.id.event_title, R.id.event_marker, R.id.widget_event)
            return views
        }

        internal fun rows(context: Context, agenda: WidgetAgenda, views: RemoteViews, empty: Int, list: Int, count: Int,
                          layout: Int, time: Int, title: Int, marker: Int, click: Int?) {
            val message = agenda.error.ifEmpty { if (agenda.events.isEmpty()) "No upcoming events" else "" }
            views.setTextViewText(empty, message)
            views.setViewVisibility(empty, if (message.isEmpty()) View.GONE else View.VISIBLE)
            views.removeAllViews(list)
            agenda.events.take(count).forEachIndexed { index, event ->
                val row = RemoteViews(context.packageName, layout)
                row.setTextViewText(time, label(event, agenda.today))
                row.setTextViewText(title, event.title)
                row.setInt(marker, "setColorFilter", runCatching { Color.parseColor(event.color) }.getOrDefault(Color.GRAY))
                if (click != null) row.setOnClickPendingIntent(click, PendingIntent.getActivity(context, 2 + index,
                    if (event.task) TaskAgenda.open(context, event.uuid) else Intent(context, MainActivity::class.java).putExtra("event", event.id), FLAGS))
                views.addView(list, row)
            }
        }

        private fun label(event: EventItem, today: LocalDate): String {
            val day = if (event.start.toLocalDate() > today) event.start.format(DateTimeFormatter.ofPattern("EEE ")) else ""
            return day + if (event.allDay) "All day" else timeLabel(event.start)
        }

        internal fun today(context: Context, today: LocalDate): PendingIntent =
            PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java).putExtra("date", today.toString()), FLAGS)

        internal const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
