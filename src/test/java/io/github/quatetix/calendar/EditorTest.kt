/*
 * Tests the event editor through the UI, together with the repository's validation rules. The
 * helpers poll the semantics tree: count waits until a matcher hits exactly n nodes, and node
 * waits for exactly one before acting on it. Each step therefore fails after five seconds if its
 * target is missing or ambiguous. save writes a one-hour UTC event today through
 * CalendarRepository, and kind returns the failure kind of a save that must throw. The conflict
 * test rewrites the stored JSON file directly to plant server copies.
 */
package io.github.quatetix.calendar

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import io.github.quatetix.stubs.host.Host
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    init { Host.setUp() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo = CalendarRepository(app)
    private val today = LocalDate.now().toString()

    /**
     * waitUntil throws when the count never matches, so gone works as an assertion that a text has
     * disappeared.
     */
    private fun count(m: SemanticsMatcher, n: Int) = rule.waitUntil(5_000) { rule.onAllNodes(m).fetchSemanticsNodes().size == n }
    /**
     * rule.onNode is only a lookup, and the also-call blocks until the matcher is unique before
     * the caller acts on it.
     */
    private fun node(m: SemanticsMatcher) = rule.onNode(m).also { count(m, 1) }
    private fun click(text: String) = node(hasText(text) and hasClickAction()).performClick().also { rule.waitForIdle() }
    /**
     * Replacement overwrites whatever the matched field held, so the default text does not have to
     * be cleared first.
     */
    private fun type(label: String, value: String) = node(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    private fun view(name: String) { click("⋮"); click(name) }
    private fun shows(vararg texts: String) = node(texts.map { hasText(it) }.reduce(SemanticsMatcher::and))
    private fun gone(text: String) = count(hasText(text), 0)
    /**
     * Printing uses the unmerged tree so nested texts show up; it is diagnostic output only.
     */
    private fun screen() = rule.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { println(Host.texts(it)) }
    private fun save(vararg pairs: Pair<String, Any?>) = repo.execute(command("save_event", "calendar" to "local", "title" to "A",
        "all_day" to false, "start" to "${today}T10:00", "end" to "${today}T11:00", "zone" to "UTC", *pairs))
    private fun kind(vararg pairs: Pair<String, Any?>) = assertThrows(CalendarFailure::class.java) { save(*pairs) }.kind

    @Test fun createEditDelete() {
        click("+")
        // A blank title must leave Save disabled.
        node(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        type("Title", "Lunch"); click("Save")
        // The expected time label is 10:00 today in the device zone, formatted by the app's own
        // timeLabel.
        val ten = timeLabel(LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()))
        shows("Lunch", ten); screen()
        view("Day"); shows("Lunch", ten); screen()
        view("Agenda"); shows("Lunch", ten); screen()
        click("Lunch")
        node(hasSetTextAction() and hasText("Title") and hasText("Lunch")); screen()
        type("Title", "Brunch"); click("Save")
        shows("Brunch", ten); gone("Lunch")
        click("Brunch")
        // Delete event sits below the fold, so it is scrolled into view first; the second Delete
        // confirms the removal.
        node(hasText("Delete event")).performScrollTo().performClick(); click("Delete")
        gone("Brunch"); screen()
    }

    @Test fun zoneErrorAndDiscard() {
        click("+"); click("Cancel"); gone("Title")
        click("+"); type("Title", "Trip"); type("Timezone", "Europe/Nowhere"); click("Save")
        // An unknown zone must be reported in a dialog while the editor stays open behind it.
        node(hasText("Unknown timezone Europe/Nowhere") and hasAnyAncestor(isDialog())); screen()
        // Cancel on an edited form asks first, and Keep editing returns with the typed title
        // intact.
        click("Cancel"); click("Keep editing"); shows("Trip")
        click("Cancel"); click("Discard")
        gone("Title"); gone("Trip"); gone("Unknown timezone Europe/Nowhere")
    }

    @Test fun conflictResolvesBothWays() {
        val a = save("title" to "Mine A").getString("uuid")
        save("title" to "Mine B")
        val file = File(app.filesDir, "calendar/calendar.json")
        val store = JSONObject(file.readText())
        val events = store.getJSONArray("events")
        // Each stored event is marked conflicting and given a server copy: a clone of itself whose
        // title has "Mine" replaced by "Server".
        for (i in 0 until events.length()) events.getJSONObject(i).apply {
            put("conflict", true).put("server", JSONObject(toString()).put("title", getString("title").replace("Mine", "Server")))
        }
        file.writeText(store.toString())
        click("Today"); shows("Mine A", "Sync conflict · Review")
        // The conflict summary lists the server copy's title, start and end wall times, and zone.
        click("Mine A"); shows("Server: Server A · ${today}T10:00 – ${today}T11:00 · UTC"); screen()
        // Use server adopts the server title for A, and Keep mine on B keeps the local one; after
        // both, the banner is gone.
        click("Use server"); shows("Server A"); gone("Mine A")
        click("Mine B"); click("Keep mine")
        shows("Mine B"); gone("Server B"); gone("Sync conflict · Review")
        assertEquals(false, repo.execute(command("detail", "uuid" to a)).getBoolean("conflict"))
    }

    @Test fun coreRules() {
        assertEquals("invalid", kind("zone" to "Europe/Nowhere"))
        // An end at 09:00 lies before the default 10:00 start.
        assertEquals("invalid", kind("end" to "${today}T09:00"))
        // The scheduled-reminders calendar rejects writes with kind read_only.
        assertEquals("read_only", kind("calendar" to "scheduled-reminders"))
        val uuid = save("zone" to "Floating").getString("uuid")
        // A just-saved event accepts revision 1, while the stale number 7 fails with kind
        // conflict.
        assertEquals("conflict", kind("uuid" to uuid, "revision" to 7))
        // 10:00 in Tokyo is 01:00 UTC, which is what detail in UTC must report.
        save("uuid" to uuid, "revision" to 1, "zone" to "Asia/Tokyo")
        val detail = repo.execute(command("detail", "uuid" to uuid, "zone" to "UTC"))
        assertEquals(LocalDate.now().atTime(1, 0).atZone(ZoneId.of("UTC")).toEpochSecond(), detail.getLong("start"))
        val floating = save("zone" to "Floating").getString("uuid")
        val start = { z: String -> repo.execute(command("detail", "uuid" to floating, "zone" to z)).getLong("start") }
        // A floating event keeps 10:00 as its wall time in every zone. 10:00 UTC minus 10:00 in
        // Tokyo (01:00 UTC) is 9 × 3600 = 32400 seconds.
        assertEquals(9 * 3600L, start("UTC") - start("Asia/Tokyo"))
    }
}
