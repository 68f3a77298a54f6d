/*
 * Tests subscribing to a remote calendar end to end. A local JDK HTTP server serves a one-event
 * iCalendar feed, and the test fills the subscription sheet in MainActivity. It then waits until
 * the fetched event's title appears on screen.
 */
package io.github.quatetix.calendar

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpServer
import io.github.quatetix.stubs.host.Host
import java.net.InetSocketAddress
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogTest {
    init { Host.setUp() }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** A platform-width dialog with text fields settles, so the rule types into it. */
    @Test fun subscribesThroughTheSheet() {
        // Gives today in basic form, e.g. 2025-03-12 becomes 20250312, so the all-day event lands
        // in the month shown at launch.
        val d = LocalDate.now().toString().replace("-", "")
        val ics = ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:t\r\nBEGIN:VEVENT\r\nUID:a@b\r\nSUMMARY:Club day\r\n" +
            "DTSTART;VALUE=DATE:$d\r\nDURATION:P1D\r\nEND:VEVENT\r\nEND:VCALENDAR").toByteArray()
        // Port 0 lets the OS pick a free port, which is read back from srv.address for the URL.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A response length of 0 selects chunked transfer, so the body size need not be declared.
        srv.createContext("/c.ics") { x -> x.sendResponseHeaders(200, 0); x.responseBody.use { it.write(ics) } }
        srv.start()
        try {
            listOf("Calendars", "Subscribe to calendar…").forEach { rule.onNodeWithText(it).performClick() }
            rule.onNodeWithTag("subscription-name").performTextInput("Club")
            rule.onNodeWithTag("subscription-url").performTextInput("http://127.0.0.1:${srv.address.port}/c.ics")
            rule.onNodeWithTag("subscription-save").performClick()
            // The fetch and parse finish asynchronously, so this polls for up to 20 seconds
            // instead of asserting at once.
            rule.waitUntil(20_000) { rule.onAllNodesWithText("Club day").fetchSemanticsNodes().isNotEmpty() }
            println("Screen: ${rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(Host::texts)}")
        } finally { srv.stop(0) }
    }
}
