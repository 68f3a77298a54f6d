/*
 * Tests the Upcoming and Overview home-screen widgets through Robolectric's AppWidgetManager
 * shadow. Events are written straight through the repository, and the weather state through
 * WidgetWeatherStore. texts() reads only visible TextViews of the inflated view. tap() clicks a
 * widget view, takes the intent it started, and launches MainActivity with it, so a test can check
 * both the intent extras and the screen that opens. Sizes are set through widget options, and the
 * tests cover content per size, empty and error states, weather units and deep links.
 */
package io.github.quatetix.calendar

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import io.github.quatetix.stubs.host.Host
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context = Host.setUp() as Application
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private val tomorrow = LocalDate.now().plusDays(1)

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * When no end is given, the first ":00" in the start becomes ":30", so "…T09:00" ends at
     * "…T09:30", a half-hour event.
     */
    private fun save(title: String, start: String, end: String = start.replace(":00", ":30")) = CalendarRepository(context).execute(command("save_event",
        "calendar" to "local", "title" to title, "all_day" to false, "start" to start, "end" to end, "zone" to ZoneId.systemDefault().id))

    /**
     * This sets the widget's list of sizes in the options bundle, which is what the widget lays
     * itself out from.
     */
    private fun resize(id: Int, vararg sizes: SizeF) = AppWidgetManager.getInstance(context).updateAppWidgetOptions(id,
        Bundle().apply { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(*sizes)) })

    private fun texts(view: View): List<String> = when {
        // Hidden views are skipped, so text in GONE or INVISIBLE parts is not reported.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    // Taps a view of the widget and opens the app with the intent it started.
    private fun tap(view: View, id: Int): Intent {
        // The click fires the widget's pending intent, which the shadow application records as the
        // next started activity.
        view.findViewById<View>(id).performClick()
        val intent = shadowOf(context).nextStartedActivity
        ActivityScenario.launch<MainActivity>(intent)
        rule.waitForIdle()
        println(rule.onAllNodes(isRoot(), true).fetchSemanticsNodes().flatMap(Host::texts))
        return intent
    }

    @Test fun upcomingShowsEventsPerSizeAndOpensThem() {
        val standup = save("Standup", "${tomorrow}T09:00").getString("uuid"); save("Review", "${tomorrow}T14:00")
        val id = widgets.createWidgets(UpcomingWidget::class.java, R.layout.upcoming_widget, 1)[0]
        resize(id, SizeF(320f, 300f))
        val wide = texts(widgets.getViewFor(id)).also(::println)
        val start = tomorrow.atTime(9, 0).atZone(ZoneId.systemDefault())
        assertTrue(wide.containsAll(listOf("Upcoming", dateLabel(LocalDate.now()), "Standup", "Review")))
        // The start time must appear as the end of a longer line, not as a line by itself.
        assertTrue(wide.any { it.endsWith(timeLabel(start)) && it != timeLabel(start) })
        // With a small size listed, the view must use the compact form: a 44 sp day number and
        // only the first event.
        resize(id, SizeF(180f, 190f), SizeF(320f, 300f))
        val compact = widgets.getViewFor(id)
        println(texts(compact))
        // Dividing the pixel size by scaledDensity converts it back to sp.
        assertEquals(44f, compact.findViewById<TextView>(R.id.widget_day).textSize / context.resources.displayMetrics.scaledDensity)
        assertEquals(listOf("Standup"), texts(compact.findViewById(R.id.widget_events)).filter { it in setOf("Standup", "Review") })
        val open = tap(compact, R.id.widget_event)
        assertEquals(standup, open.getStringExtra("event"))
        // The event opened from the widget must be found, and its screen offers Cancel.
        rule.onNodeWithText("Event not found").assertDoesNotExist()
        rule.onNodeWithText("Cancel").assertExists()
    }

    @Test fun upcomingWithoutEventsSaysSoAndHeaderOpensToday() {
        // This event ended at 00:01 today, so there is nothing upcoming to show.
        save("Ended", "${LocalDate.now()}T00:00", "${LocalDate.now()}T00:01")
        val id = widgets.createWidgets(UpcomingWidget::class.java, R.layout.upcoming_widget, 1)[0]
        val view = widgets.getViewFor(id)
        assertTrue(texts(view).also(::println).contains("No upcoming events"))
        // Tapping the header must open the app on today's date.
        assertEquals(LocalDate.now().toString(), tap(view, R.id.widget_title).getStringExtra("date"))
    }

    @Test fun overviewShowsWeatherInChosenUnitAndOpensItsSettings() {
        save("Standup", "${tomorrow}T09:00")
        val today = LocalDate.now(ZoneId.of("Europe/Berlin"))
        WidgetWeatherStore.select(context, WeatherCity("Berlin", "DE", 52.52, 13.41, "Europe/Berlin"))
        // The snapshot is dated 10,000 s in the past, which must show as "Cached" in the source
        // line.
        WidgetWeatherStore.complete(context, WidgetWeatherStore.read(context).revision, WeatherSnapshot(System.currentTimeMillis() / 1000 - 10_000,
            21.0, 0, true, "Europe/Berlin", listOf(WeatherDay(today, 2, 12.0, 22.0), WeatherDay(today.plusDays(1), 61, 10.0, 15.0))))
        val id = widgets.createWidgets(OverviewWidget::class.java, R.layout.overview_widget, 1)[0]
        assertTrue(texts(widgets.getViewFor(id)).also(::println).containsAll(
            listOf("Berlin", "21°", "Clear", "12°–22°", "10°–15°", "Open-Meteo · Cached", "Standup")))
        // Switching to Fahrenheit converts the stored Celsius values: 21 becomes 69.8, shown as
        // 70; 12 and 22 become 53.6 and 71.6, shown as 54 and 72.
        WidgetWeatherStore.units(context, true)
        UpcomingWidget.updateAll(context)
        val view = widgets.getViewFor(id)
        assertTrue(texts(view).also(::println).containsAll(listOf("70°", "54°–72°")))
        assertTrue(tap(view, R.id.overview_weather).getBooleanExtra("widget_weather", false))
        rule.onNodeWithText("Overview weather").assertExists()
    }

    @Test fun upcomingShowsTheCoresError() {
        // A calendar store file that is not valid JSON must put the core's error, rather than the
        // empty message, in the widget's empty slot.
        File(context.filesDir, "calendar").mkdirs()
        File(context.filesDir, "calendar/calendar.json").writeText("x")
        val view = widgets.getViewFor(widgets.createWidgets(UpcomingWidget::class.java, R.layout.upcoming_widget, 1)[0])
        val error = view.findViewById<TextView>(R.id.widget_empty).also { println(it.text) }
        assertTrue(error.visibility == View.VISIBLE && error.text.isNotEmpty() && error.text != "No upcoming events")
    }

    @Test fun overviewWithoutCityHidesWeather() {
        val id = widgets.createWidgets(OverviewWidget::class.java, R.layout.overview_widget, 1)[0]
        val view = widgets.getViewFor(id)
        assertEquals(View.GONE, view.findViewById<View>(R.id.overview_weather).visibility)
        // Apart from the first two texts, only the empty message may remain when no city is set.
        assertEquals(listOf("No upcoming events"), texts(view).drop(2).also(::println))
    }
}
