/*
 * Drives CalDAV account setup and two-way sync against a local Radicale server from the stub host,
 * first through the Compose UI of MainActivity and then directly on SyncEngine. The work and put
 * extensions seed the server with one calendar and with timed events for today. The UI test reads
 * its results from the screen, from the activity's model and from the server's own responses. Each
 * test gets a fresh server when the class is constructed and closes it in the @After method.
 */
package io.github.quatetix.calendar

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import io.github.quatetix.stubs.host.Host
import io.github.quatetix.stubs.host.Radicale
import java.time.LocalDate
import java.time.format.DateTimeFormatter.BASIC_ISO_DATE
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A radicale holding calendar "work" of alice, filled through put. */
fun Radicale.work() = apply { send("MKCALENDAR", "alice/work/", "<C:mkcalendar xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><D:set><D:prop><D:displayname>Work</D:displayname></D:prop></D:set></C:mkcalendar>") }

/**
 * Writes a floating event for today from hour:00 to hour+1:00, so hour 14 gives DTSTART ...T140000
 * and DTEND ...T150000. The hour is written unpadded, so the callers here use two-digit hours.
 * Putting the same uid again replaces that event on the server.
 */
fun Radicale.put(uid: String, title: String, hour: Int) = LocalDate.now().format(BASIC_ISO_DATE).let { day ->
    send("PUT", "alice/work/$uid.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//t//EN\r\nBEGIN:VEVENT\r\nUID:$uid\r\nDTSTAMP:20250101T000000Z\r\n" +
        "DTSTART:${day}T${hour}0000\r\nDTEND:${day}T${hour + 1}0000\r\nSUMMARY:$title\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
}

@RunWith(RobolectricTestRunner::class)
class CalDavTest {
    /**
     * Init blocks and property initialisers run in declaration order, so the host is set up before
     * the Compose rule and the server below are created.
     */
    init { Host.setUp() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = Radicale().work()
    /**
     * A getter rather than a stored value, because rule.activity only exists once the rule has
     * launched the activity inside a test.
     */
    private val model get() = rule.activity.model

    @After fun stop() = server.close()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Passes when the text shows up anywhere as a substring, or when the month list can be
     * scrolled to a node with that text. runCatching turns a failed scroll into another poll, for
     * up to 20 seconds.
     */
    private fun until(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { rule.onNodeWithTag("month-content").performScrollToNode(hasText(text)) }.isSuccess
    }
    private fun show(step: String) = println("$step: " + Host.texts(rule.onRoot().fetchSemanticsNode()))
    private fun accounts() { click("⋮"); click("Settings"); click("Accounts & sync") }
    private fun month() { click("‹ Calendar"); click("‹ Back") }
    /**
     * Lets Compose settle before each check of done, so that state changes reach the model and the
     * screen before the condition is read.
     */
    private fun idle(done: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); done() }
    /**
     * Waits for any running sync to end first, so the press starts a new run. Text is the status
     * expected afterwards, and then the month view is reopened.
     */
    private fun syncNow(text: String) { accounts(); idle { !model.syncState.active }; click("Sync now"); until(text); month() }

    private fun connect(password: String) {
        accounts(); click("Add account")
        mapOf("account-name" to "Work", "account-endpoint" to server.url, "account-username" to "alice", "account-password" to password)
            .forEach { (tag, text) -> rule.onNodeWithTag(tag).performTextInput(text) }
        click("Check and save account")
    }

    @Test fun connectsAndSyncsBothWays() {
        // Both events exist on the server before the account is added, so the first sync must
        // download them.
        server.put("a", "Standup", 10); server.put("b", "Review", 14)
        // Synchronised because an Unconfined collector appends on whichever thread emits the
        // engine state.
        val messages = Collections.synchronizedList(mutableListOf<String>())
        CoroutineScope(Dispatchers.Unconfined).launch { model.engine.state.collect { messages += it.message } }
        connect("secret")
        until("Synced 1 calendars"); show("connected")
        // Passing messages as the failure text shows every state message seen if the expected one
        // is missing.
        assertTrue(messages.toString(), "Account connected · Ready to sync" in messages)
        month(); until("Standup"); until("Review")

        val work = model.calendars.first { it.name == "Work" && it.accountName == "Work" }.id
        // No uuid is given, so this creates a new local event on the CalDAV calendar, which the
        // next sync must upload.
        model.repository.execute(command("save_event", "calendar" to work, "title" to "Lunch", "all_day" to false, "start" to "${LocalDate.now()}T12:00",
            "end" to "${LocalDate.now()}T13:00", "zone" to "Floating", "location" to "", "notes" to ""))
        syncNow("Synced")
        // Polls the server itself until the uploaded Lunch event appears in the collection.
        idle { "SUMMARY:Lunch" in server.send("GET", "alice/work/").body() }

        // The server copy of Standup changes while the local copy is edited below, so the two
        // sides differ at the next sync.
        server.put("a", "Standup moved", 11)
        val standup = model.events.first { it.title == "Standup" }
        // The revision read from the event must match the stored one for the edit to be accepted.
        model.repository.execute(command("save_event", "uuid" to standup.uuid, "revision" to standup.json.getLong("revision"), "calendar" to work, "title" to "Standup (mine)",
            "all_day" to false, "start" to "${LocalDate.now()}T10:00", "end" to "${LocalDate.now()}T11:00", "zone" to "Floating", "location" to "", "notes" to ""))
        syncNow("1 conflicts need review")
        until("Sync conflict · Review"); show("conflict")
        // The conflict detail carries the server's version under "server", here with the title the
        // server was given above.
        assertEquals("Standup moved", runBlocking { model.detail(standup.uuid) }.getJSONObject("server").getString("title"))

        server.put("c", "Retro", 16)
        val id = WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork("aurora.calendar.caldav.periodic").get().single().id
        // Marking the constraints and the period delay as met makes the test driver run the
        // periodic worker now, so Retro can only arrive through a background sync. single() above
        // also checks that exactly one such work is enqueued.
        WorkManagerTestInitHelper.getTestDriver(rule.activity)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        until("Retro")

        // The first toggleable node on the accounts screen is taken as the account's enable
        // switch, and clicking it disables the account.
        accounts(); rule.onAllNodes(isToggleable())[0].performClick()
        idle { model.syncState.accounts.none { it.enabled } }
        rule.onNodeWithText("Sync now").assertIsNotEnabled(); show("disabled")
        server.put("d", "Planning", 17)
        // Even a manual sync called directly on the engine must skip the disabled account, so the
        // event added just before is never stored and search finds nothing.
        runBlocking { model.engine.synchronise(SyncReason.Manual) }
        assertEquals(0, model.repository.execute(command("search", "query" to "Planning")).getJSONArray("events").length())
    }

    @Test fun wrongPasswordLeavesNoAccount() {
        connect("wrong")
        // A rejected login must leave no saved account, and the failure shown must not read as a
        // cancelled sync.
        until("did not accept the username or password"); show("wrong password")
        assertEquals(0, model.repository.execute(command("accounts")).getJSONArray("accounts").length())
        assertFalse(model.syncState.message.startsWith("Sync cancelled"))
    }
}

@RunWith(RobolectricTestRunner::class)
class CalDavEngineTest {
    /**
     * Host.setUp supplies the application the engine is built on, with no activity or UI involved.
     */
    private val engine = SyncEngine(Host.setUp() as Application)
    private val server = Radicale().work()

    @After fun stop() = server.close()

    @Test fun rules() = runBlocking {
        engine.connect("Work", "", server.url, "alice", "secret".toByteArray())
        val account = engine.state.value.accounts.single().id
        fun receipt() = engine.state.value.receipts.getJSONObject(account)

        // The server now rejects the stored password, so the manual sync records an authentication
        // receipt.
        server.password = "changed"
        engine.synchronise(SyncReason.Manual)
        val failed = receipt().toString()
        assertEquals("authentication", receipt().getString("kind"))
        server.password = "secret"
        engine.synchronise(SyncReason.Background)
        // A background sync after the password is restored leaves the receipt unchanged, attempt
        // number included. Only the manual sync below clears the kind.
        assertEquals(failed, receipt().toString())
        engine.synchronise(SyncReason.Manual)
        assertEquals("", receipt().getString("kind"))

        val attempts = mutableSetOf<Long>()
        var queued: Boolean? = null
        // Unconfined makes the collector run inside each state emission, so it sees the engine
        // become active while the manual sync is still running. The queued == null test ensures
        // exactly one Change request is made.
        val watch = launch(Dispatchers.Unconfined) {
            engine.state.collect { s ->
                if (s.active && queued == null) queued = engine.synchronise(SyncReason.Change)
                attempts += s.receipts.getJSONObject(account).getLong("attempt")
            }
        }
        val before = receipt().getLong("attempt")
        engine.synchronise(SyncReason.Manual)
        watch.cancel()
        // The Change request made during the active sync returns false. Yet two new attempt
        // numbers appear before the manual call returns: the manual run and one more.
        assertEquals(false, queued)
        assertEquals(2, (attempts - before).size)

        // Cancels as soon as the engine reports activity, which interrupts the manual sync below.
        // That sync returns false, and the receipt and message report the cancel.
        launch(Dispatchers.Unconfined) { engine.state.first { it.active }; engine.cancel() }
        assertFalse(engine.synchronise(SyncReason.Manual))
        assertEquals("cancelled", receipt().getString("kind"))
        assertEquals("Sync cancelled · Cached events kept", engine.state.value.message)
    }
}
