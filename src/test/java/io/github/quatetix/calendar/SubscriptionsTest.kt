/*
 * Robolectric tests that run MainActivity against a local HttpServer serving the iCalendar text
 * held in `ics`. Two tests go through subscribe() first, which opens the app from a webcal link,
 * saves the subscription and waits for the recurring event to appear. They then change the served
 * text or stop the server, trigger a sync, and check both the screen and the CalendarModel's
 * events and sync state. The third test registers a subscription whose request blocks on `gate` to
 * catch the sync progress text. stop() releases `gate` before stopping the server so that a
 * handler thread parked in await() can return.
 */
package io.github.quatetix.calendar

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.github.quatetix.stubs.host.Host
import java.net.InetSocketAddress
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.time.format.DateTimeFormatter.BASIC_ISO_DATE
import java.time.temporal.TemporalAdjusters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    /**
     * Kotlin runs init blocks and property initializers in the order written, so the host is set
     * up before the rule, the dates and the server below are created.
     */
    init { Host.setUp() }

    @get:Rule val rule = createEmptyComposeRule()
    private val today = LocalDate.now()
    /**
     * This is the first day of the current month that falls on today's weekday. For example, if
     * today is Wednesday the 17th and the 1st is a Monday, this is Wednesday the 3rd, so the
     * weekly event lands on today's weekday from the month's first week.
     */
    private val first = today.withDayOfMonth(1).with(TemporalAdjusters.nextOrSame(today.dayOfWeek))
    /**
     * The handler reads this on every request, so assigning a new calendar changes what the next
     * sync receives.
     */
    private var ics = calendar("Training")
    private val gate = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port, and backlog 0 takes the system default; the chosen
     * port is read back through `server.address.port`.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // This sends the current `ics` bytes with a fixed content length equal to the byte count
        // and closes the body so the exchange completes.
        val serve = { x: HttpExchange ->
            val body = ics.toByteArray(); x.responseHeaders.add("Content-Type", "text/calendar")
            x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.use { it.write(body) }
        }
        createContext("/club.ics", serve)
        // Requests to this path block until `gate` is counted down, which lets a test observe a
        // sync that is still in progress.
        createContext("/held.ics") { gate.await(); serve(it) }
        start()
    }
    private val link = "127.0.0.1:${server.address.port}/club.ics"

    /**
     * This builds two events: a weekly event titled by `title` at 18:00 Berlin time on `first`,
     * one hour long with six occurrences, and an all-day event today, whose DTEND is the following
     * day. Lines are joined with CRLF as iCalendar requires. UIDs stay the same across calls, so
     * only the summary of the recurring event differs.
     */
    private fun calendar(title: String) = """
        BEGIN:VCALENDAR
        VERSION:2.0
        PRODID:test
        BEGIN:VEVENT
        UID:training@club
        SUMMARY:$title
        DTSTART;TZID=Europe/Berlin:${first.format(BASIC_ISO_DATE)}T180000
        DURATION:PT1H
        RRULE:FREQ=WEEKLY;COUNT=6
        END:VEVENT
        BEGIN:VEVENT
        UID:day@club
        SUMMARY:Club day
        DTSTART;VALUE=DATE:${today.format(BASIC_ISO_DATE)}
        DTEND;VALUE=DATE:${today.plusDays(1).format(BASIC_ISO_DATE)}
        END:VEVENT
        END:VCALENDAR
    """.trimIndent().replace("\n", "\r\n")

    /**
     * The countdown must come before stop(0) so that any handler waiting on `gate` finishes
     * instead of hanging the test thread.
     */
    @After fun stop() { gate.countDown(); server.stop(0) }

    private fun screen() = Host.texts(rule.onRoot().fetchSemanticsNode()).also { println("Screen: $it") }

    /**
     * onActivity runs the block on the main thread before returning, so the lateinit is set by the
     * time `m` is returned.
     */
    private fun model(scenario: ActivityScenario<MainActivity>): CalendarModel { lateinit var m: CalendarModel; scenario.onActivity { m = it.model }; return m }

    /**
     * Each of the six rounds advances the Compose clock by one frame and then drains the main
     * looper, so queued UI work and recompositions run between checks.
     */
    private fun pump() = repeat(6) { rule.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }

    /** A webcal link opens the prefilled dialog; a blank name can't be saved; saving with a name shows the events. */
    private fun subscribe(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("webcal://$link"), ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        rule.onNodeWithTag("subscription-url").assert(hasText("webcal://$link"))
        // A name made only of two spaces must keep Save disabled.
        rule.onNodeWithTag("subscription-name").performTextInput("  ")
        rule.onNodeWithTag("subscription-save").assertIsNotEnabled()
        rule.onNodeWithTag("subscription-url").performTextReplacement("http://$link")
        rule.onNodeWithTag("subscription-name").performTextReplacement("Club")
        rule.onNodeWithTag("subscription-save").assertIsEnabled().performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Training").fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    @Test fun subscribingFillsTheMonthFromTheServedFile() {
        val scenario = subscribe()
        rule.onNodeWithText("Club day").assertExists()
        rule.onNodeWithText("⋮").performClick()
        rule.onNodeWithText("Month with events").performClick()
        rule.waitForIdle()
        // This counts how many of the six weekly occurrences fall in the current month. With
        // `first` on the 3rd of a 31-day month, offsets 0 to 4 give the 3rd through the 31st (five
        // occurrences), and offset 5 spills into the next month. Because `first` is at most the
        // 7th, the sixth occurrence always falls in a later month.
        val weeks = (0..5).count { first.plusWeeks(it.toLong()).month == today.month }
        assertTrue(rule.onAllNodesWithText("Training").fetchSemanticsNodes().size >= weeks)
        val model = model(scenario)
        screen()
        assertEquals(weeks, model.events.count { it.title == "Training" && it.start.month == today.month && it.start.dayOfWeek == today.dayOfWeek })
        assertTrue(model.events.none { it.writable })
        // Only the recurring event's title changes, so after the sync the screen must show "Match"
        // and no node may still read "Training".
        ics = calendar("Match")
        scenario.onActivity { it.model.syncNow() }
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Match").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, rule.onAllNodesWithText("Training").fetchSemanticsNodes().size)
        println("Message: ${model.syncState.message}")
    }

    @Test fun deadServerKeepsCachedEventsAndReportsTheFailure() {
        val scenario = subscribe()
        // With the server stopped, the next sync's request to the stored URL cannot succeed.
        server.stop(0)
        scenario.onActivity { it.model.syncNow() }
        val model = model(scenario)
        // Pumping inside the wait lets the sync result reach the model on the main looper between
        // checks.
        rule.waitUntil(20_000) { pump(); model.syncState.message.contains("failed") }
        screen()
        println("Message: ${model.syncState.message}; error: ${model.subscriptions.map { it.getString("error") }}")
        assertEquals("1 subscriptions failed · Cached events kept", model.syncState.message)
        rule.onNodeWithText("Training").assertExists()
        // The list is reloaded after the message is shown; it must come back with the failure.
        rule.waitUntil(20_000) { pump(); model.subscriptions.singleOrNull()?.getString("error").orEmpty().isNotEmpty() }
    }

    /** While the server holds the request, the Calendars sheet shows the core's progress, then the result. */
    @Test fun calendarsSheetShowsSyncProgress() {
        // The subscription is stored through the repository before the activity starts, and it
        // points at the path whose handler waits on `gate`.
        CalendarRepository(ApplicationProvider.getApplicationContext())
            .execute(command("subscribe", "name" to "Held", "url" to "http://127.0.0.1:${server.address.port}/held.ics", "minutes" to 60))
        ActivityScenario.launch<MainActivity>(MainActivity::class.java)
        rule.onNodeWithText("Calendars").performClick()
        // The core is polled on the main looper, whose clock moves only when told.
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); pump(); rule.onAllNodesWithText("0/1 subscriptions checked").fetchSemanticsNodes().isNotEmpty() }
        println("Progress shown")
        // Releasing the latch lets the held request finish. The next wait matches text exactly, so
        // "0/1 subscriptions checked" does not satisfy it.
        gate.countDown()
        rule.waitUntil(20_000) { pump(); rule.onAllNodesWithText("1 subscriptions checked").fetchSemanticsNodes().isNotEmpty() }
    }
}
