/*
 * Checks that a sync triggered by a local change redraws the home-screen widgets with fresh
 * subscription data. A local HttpServer serves a single event whose title comes from a variable.
 * The subscription is stored with 0 in "minutes", and an Upcoming widget is created through
 * Robolectric's AppWidgetManager shadow. After the served title changes, saving an unrelated local
 * event through the model must eventually make the widget show the new title. texts() reads a
 * widget by walking its inflated views.
 */
package io.github.quatetix.calendar

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import io.github.quatetix.stubs.host.Host
import java.net.InetSocketAddress
import java.time.Duration
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The widgets show what the sync that follows a change brings in. */
@RunWith(RobolectricTestRunner::class)
class WidgetFlowsTest {
    private val context = Host.setUp() as Application
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * This collects TextView texts depth-first. Any view that is neither a TextView nor a
     * ViewGroup contributes nothing, and invisible views are included.
     */
    private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    /**
     * Idling the main looper on each check runs widget updates posted there before the view is
     * read again.
     */
    private fun shows(id: Int, text: String) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); text in texts(widgets.getViewFor(id)) }

    @Test fun syncAfterAChangeRedrawsWidgets() {
        var title = "Training"
        val day = LocalDate.now().plusDays(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/c.ics") { x ->
                val body = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:t\r\nBEGIN:VEVENT\r\nUID:c\r\nSUMMARY:$title\r\nDTSTART:${day.toString().replace("-", "")}T180000\r\nDURATION:PT1H\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n".toByteArray()
                x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.use { it.write(body) }
            }
            start()
        }
        CalendarRepository(context).execute(command("subscribe", "name" to "Club", "url" to "http://127.0.0.1:${server.address.port}/c.ics", "minutes" to 0))
        val id = widgets.createWidgets(UpcomingWidget::class.java, R.layout.upcoming_widget, 1)[0]
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { scenario ->
            shows(id, "Training")
            // The new title is served only on the next fetch, so the widget still reads "Training"
            // until a sync runs.
            title = "Match"
            lateinit var model: CalendarModel
            scenario.onActivity { model = it.model; model.mutate(command("save_event", "calendar" to "local", "title" to "Lunch", "all_day" to false,
                "start" to "${day}T20:00", "end" to "${day}T21:00", "zone" to "UTC")) }
            // Waits until the model's save has finished.
            rule.waitUntil { shadowOf(Looper.getMainLooper()).idle(); !model.busy }
            // Advancing the looper clock two seconds lets delayed work queued after the save run
            // before the widget is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            shows(id, "Match")
        }
        server.stop(0)
    }
}
