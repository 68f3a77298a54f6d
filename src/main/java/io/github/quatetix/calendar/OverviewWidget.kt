package io.github.quatetix.calendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

class OverviewWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = UpcomingWidget.updateAll(context)

    companion object {
        internal fun views(context: Context, agenda: WidgetAgenda): RemoteViews {
            val state = runCatching { WidgetWeatherStore.read(context) }.getOrDefault(WidgetWeatherState())
            val city = state.city
            val zone = city?.zone ?: ZoneId.systemDefault().id
            val now = ZonedDateTime.now(ZoneId.of(zone))
            val views = RemoteViews(context.packageName, R.layout.overview_widget)
            views.setString(R.id.overview_clock, "setTimeZone", zone)
            views.setTextViewText(R.id.overview_date, now.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)))
            views.setTextViewText(R.id.overview_city, city?.name.orEmpty())
            views.setViewVisibility(R.id.overview_city, if (city == null) View.GONE else View.VISIBLE)
            val snapshot = state.snapshot.takeIf { city != null }
            val today = snapshot?.let { Instant.now().atZone(ZoneId.of(it.zone)).toLocalDate() }
            listOf(R.id.overview_weather, R.id.overview_forecast).forEach { views.setViewVisibility(it, if (snapshot == null) View.GONE else View.VISIBLE) }
            if (snapshot != null) {
                views.setImageViewResource(R.id.overview_weather_icon, icon(snapshot.code, snapshot.daylight))
                views.setContentDescription(R.id.overview_weather_icon, weatherDescription(snapshot.code))
                views.setTextViewText(R.id.overview_temperature, weatherTemperature(snapshot.current, state.fahrenheit))
                views.setTextViewText(R.id.overview_time, weatherDescription(snapshot.code))
                listOf(
                    Triple(R.id.overview_today, R.id.overview_today_icon, R.id.overview_today_range),
                    Triple(R.id.overview_tomorrow, R.id.overview_tomorrow_icon, R.id.overview_tomorrow_range),
                ).forEachIndexed { index, (box, icon, range) ->
                    val day = snapshot.days.firstOrNull { it.date == today!!.plusDays(index.toLong()) }
                    views.setViewVisibility(box, if (day == null) View.GONE else View.VISIBLE)
                    if (day != null) {
                        views.setImageViewResource(icon, icon(day.code, true))
                        views.setTextViewText(range, "${weatherTemperature(day.low, state.fahrenheit)}–${weatherTemperature(day.high, state.fahrenheit)}")
                    }
                }
            }
            val source = when {
                city == null -> ""
                snapshot == null -> state.error
                Instant.now().epochSecond - snapshot.fetched > 7_200 -> "Open-Meteo · Cached"
                else -> "Open-Meteo"
            }
            views.setTextViewText(R.id.overview_source, source)
            views.setViewVisibility(R.id.overview_source, if (source.isEmpty()) View.GONE else View.VISIBLE)
            val weather = PendingIntent.getActivity(context, 1,
                Intent(context, MainActivity::class.java).putExtra("widget_weather", true), UpcomingWidget.FLAGS)
            listOf(R.id.overview_weather, R.id.overview_forecast, R.id.overview_source).forEach { views.setOnClickPendingIntent(it, weather) }
            views.setOnClickPendingIntent(R.id.overview_agenda, UpcomingWidget.today(context, agenda.today))
            UpcomingWidget.rows(context, agenda, views, R.id.overview_empty, R.id.overview_events, 2,
                R.layout.overview_event, R.id.overview_event_time, R.id.overview_event_title, R.id.overview_event_marker, null)
            return views
        }

        private fun icon(code: Int, daylight: Boolean) = when (code) {
            0, 1 -> if (daylight) R.drawable.weather_sun else R.drawable.weather_moon
            in 51..67, in 80..82 -> R.drawable.weather_rain
            in 71..77, 85, 86 -> R.drawable.weather_snow
            in 95..99 -> R.drawable.weather_storm
            else -> R.drawable.weather_cloud
        }
    }
}
