/*
 * Tests the calendar repository's command interface and the main screen under Robolectric. Each
 * test instance first saves a "Standup" event for today through save_event. Only then does the
 * compose rule launch MainActivity. The tests check rendering, search by location, storage of an
 * instant in another zone, recurrence expansion inside a snapshot window, the mapping of error
 * replies to CalendarFailure kinds, and the encrypted-at-rest credential file. save adds local,
 * timed defaults ahead of the caller's fields.
 */
package io.github.quatetix.calendar

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import io.github.quatetix.stubs.host.Host
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app = Host.setUp() as Application
    private val core = CalendarRepository(app)
    private fun save(vararg fields: Pair<String, Any?>) = core.execute(command("save_event", "calendar" to "local", "all_day" to false, *fields))

    /**
     * This runs during construction, before JUnit applies the rule, so the first screen
     * MainActivity draws already holds Standup.
     */
    init {
        val today = LocalDate.now()
        // The device zone keeps 09:00 on today's date wherever the tests run, and "Harbour room"
        // is the text the search test matches.
        save("title" to "Standup", "start" to "${today}T09:00", "end" to "${today}T09:30", "zone" to ZoneId.systemDefault().id, "location" to "Harbour room")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun mainScreenShowsCoreEventsAndSearchFindsByLocation() {
        rule.onNodeWithText("Standup").assertExists()
        // Lowercase "harbour" matching "Harbour room" shows that search is case-insensitive and
        // covers the location field.
        val found = runBlocking { rule.activity.model.search("harbour") }
        assertEquals(listOf("Standup"), found.map { it.getString("title") })
    }

    @Test fun eventSavedInOneZoneReadsBackAtItsInstant() {
        // Tokyo is UTC+9, so 09:00 there is 00:00 UTC on 10 March, and detail must return that
        // epoch second rather than the wall time read in the device zone.
        val uuid = save("title" to "Call", "start" to "2026-03-10T09:00", "end" to "2026-03-10T10:00", "zone" to "Asia/Tokyo").getString("uuid")
        val event = core.execute(command("detail", "uuid" to uuid))
        assertEquals(ZonedDateTime.of(2026, 3, 10, 9, 0, 0, 0, ZoneId.of("Asia/Tokyo")).toEpochSecond(), event.getLong("start"))
    }

    @Test fun recurrenceYieldsOccurrencesInTheWindowOnly() {
        save("title" to "Swim", "start" to "2026-01-05T18:00", "end" to "2026-01-05T19:00", "zone" to "UTC", "rrule" to "FREQ=WEEKLY;COUNT=4")
        // snapshot takes the window as epoch seconds plus a zone, and the helper keeps only Swim
        // occurrences and returns their ids.
        fun swims(from: String, to: String) = objects(core.execute(command("snapshot", "from" to ZonedDateTime.parse(from).toEpochSecond(), "to" to ZonedDateTime.parse(to).toEpochSecond(), "zone" to "UTC")).getJSONArray("events"))
            .filter { it.getString("title") == "Swim" }.map { it.getString("id") }
        // COUNT=4 weekly from Monday 5 January gives the 5th, 12th, 19th and 26th, and the
        // 10th–24th window holds only the 12th and 19th.
        assertEquals(2, swims("2026-01-10T00:00Z", "2026-01-24T00:00Z").size)
        // toSet checks that each of the four occurrences has its own id.
        assertEquals(4, swims("2026-01-01T00:00Z", "2026-03-01T00:00Z").toSet().size)
        // February lies after the fourth and last occurrence on 26 January.
        assertEquals(0, swims("2026-02-01T00:00Z", "2026-03-01T00:00Z").size)
    }

    @Test fun errorReplyBecomesCalendarFailureWithItsKind() {
        // The cast fails the test if the failure is anything other than a CalendarFailure.
        val failure = runCatching { save("title" to "X", "start" to "2026-01-05T18:00", "end" to "2026-01-05T19:00", "zone" to "Europe/Nowhere") }.exceptionOrNull()
        assertEquals("invalid", (failure as CalendarFailure).kind)
    }

    @Test fun storedPasswordReadsBackAndIsNotInClear() {
        val file = File(app.filesDir, "credentials")
        // Store and lookup use separate Credentials objects on the same file, so the round trip
        // goes through disk.
        Credentials(file).store("a", "s3cret-pass".toByteArray())
        assertArrayEquals("s3cret-pass".toByteArray(), Credentials(file).lookup("a"))
        assertFalse(file.readText().contains("s3cret"))
        // Looking up account "b", which was never stored, must throw with kind "credentials".
        assertEquals("credentials", (runCatching { Credentials(file).lookup("b") }.exceptionOrNull() as CalendarFailure).kind)
    }
}
