package io.github.quatetix.calendar

import android.app.AlarmManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import io.github.quatetix.stubs.host.Host
import io.github.quatetix.stubs.host.Radicale
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalDavEditorTest {
    init { Host.setUp() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = Radicale().work()

    @After fun stop() = server.close()

    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
    private fun until(check: () -> Boolean) = rule.waitUntil(30_000) { rule.waitForIdle(); check() }
    private fun shown(text: String, yes: Boolean = true) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == yes }
    private fun title(text: String) { shown("Start date"); rule.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement(text) }
    // The change sync waits 1.2 s by the main looper's clock, which moves only when told.
    private fun save(button: String) { click(button); shown("Start date", false); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) }
    private fun onServer(text: String) = until { text in server.send("GET", "alice/work/").body() }

    /** "+" into a CalDAV calendar and "Keep mine" reach radicale; a server alert sets an alarm. */
    @Test fun editorChangesReachTheServer() {
        val start = Instant.ofEpochSecond(Instant.now().epochSecond / 60 * 60 + 3600)
        server.put("a", "Standup", 10)
        server.send("PUT", "alice/work/c.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:t\r\nBEGIN:VEVENT\r\nUID:c\r\n" +
            "DTSTART:${"$start".replace(Regex("[-:]"), "")}\r\nSUMMARY:Call\r\nBEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT10M\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
        runBlocking { rule.activity.model.engine.connect("Work", "", server.url, "alice", "secret".toByteArray()) }
        click("Calendars"); click("Sync now"); click("Done"); shown("Standup")
        val alarms = shadowOf(rule.activity.getSystemService(AlarmManager::class.java))
        until { alarms.peekNextScheduledAlarm()?.triggerAtTime == (start.epochSecond - 600) * 1000 }

        click("+"); title("Lunch"); click("Personal"); click("Work"); save("Save")
        onServer("SUMMARY:Lunch")
        server.put("a", "Standup moved", 11)
        click("Standup"); title("Standup (mine)"); save("Save")
        shown("Sync conflict · Review")
        click("Standup (mine)"); shown("Keep mine"); save("Keep mine")
        onServer("SUMMARY:Standup (mine)")
    }
}
