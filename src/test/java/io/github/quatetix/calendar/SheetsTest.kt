/*
 * Tests the sheets and settings screens of MainActivity. core runs a repository command through
 * the activity's model and then calls refresh on the UI thread, so the screen rereads after a
 * direct write. seed uses it to save a 09:00–10:00 event in the device zone on a given day. shown
 * waits up to five seconds for a text to appear or, with yes false, to disappear, and show prints
 * the root texts for diagnosis. The tests cover calendar visibility, creating and renaming a local
 * calendar, search, settings navigation, unsubscribing, and the exact-alarm settings buttons.
 */
package io.github.quatetix.calendar

import android.provider.Settings
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import io.github.quatetix.stubs.host.Host
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class SheetsTest {
    init { Host.setUp() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter is read on each use, so it always follows the rule's current activity.
     */
    private val model get() = rule.activity.model

    private fun core(name: String, vararg fields: Pair<String, Any?>) {
        model.repository.execute(command(name, *fields))
        rule.runOnUiThread { model.refresh() }
    }
    private fun seed(title: String, day: LocalDate, vararg more: Pair<String, Any?>) = ZoneId.systemDefault().id.let { zone ->
        core("save_event", "calendar" to "local", "title" to title, "all_day" to false, "start" to "${day}T09:00",
            "end" to "${day}T10:00", "zone" to zone, "device_zone" to zone, "location" to "", "notes" to "", *more)
    }
    private fun shown(text: String, yes: Boolean = true) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == yes }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun show(step: String) =
        println("== $step: " + rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(Host::texts).joinToString(" | "))

    @Test fun hidingACalendarHidesItsEvents() {
        seed("Dentist visit", LocalDate.now())
        shown("Dentist visit")
        click("Calendars")
        // The visible-local switch hides the local calendar's events, and a second tap brings them
        // back.
        rule.onNodeWithTag("visible-local").performClick()
        shown("Dentist visit", false)
        show("hidden")
        rule.onNodeWithTag("visible-local").performClick()
        shown("Dentist visit")
        click("Done")
        show("shown again")
    }

    @Test fun newLocalCalendarIsWritableAndRenames() {
        click("Calendars")
        click("New local calendar")
        rule.onNodeWithTag("new-calendar-name").performTextInput("Family")
        click("Create")
        // The creation dialog must close, and the new calendar must be listed and writable.
        shown("New calendar", false)
        shown("Family")
        show("created")
        assertTrue(model.calendars.any { it.name == "Family" && it.writable })
        click("Family")
        rule.onNodeWithText("Calendar info").assertExists()
        // Clearing first makes the typed name replace the old one.
        rule.onNodeWithTag("calendar-name").run { performTextClearance(); performTextInput("Family & friends") }
        click("Save")
        shown("Calendar info", false)
        shown("Family & friends")
        // Text matching is exact by default, so "Family & friends" does not count as "Family".
        shown("Family", false)
        show("renamed")
    }

    @Test fun searchFindsAndOpensAnEvent() {
        seed("Quarterly dentist checkup", LocalDate.now().plusDays(1))
        click("Search")
        rule.onNodeWithText("Search visible calendars").assertExists()
        // The uppercase query matches a lowercase title, and the event is tomorrow's, so search
        // reaches beyond today.
        rule.onNodeWithTag("search-query").performTextInput("DENTIST")
        shown("Quarterly dentist checkup")
        show("found")
        click("Quarterly dentist checkup")
        // Tapping a result closes search and opens the event in the editor.
        shown("Search visible calendars", false)
        shown("Title")
        show("opened")
        click("Cancel")
        click("Search")
        rule.onNodeWithTag("search-query").performTextInput("qwxzy")
        shown("No matching events")
    }

    @Test fun settingsOpensAccountsAndWeatherAndBack() {
        click("⋮")
        click("Settings")
        click("Accounts & sync")
        // Each settings page replaces the previous one rather than stacking on screen.
        shown("Overview weather", false)
        show("accounts")
        click("‹ Calendar")
        click("Overview weather")
        shown("Accounts & sync", false)
        show("weather")
        // System back from the weather page returns to the settings list.
        Espresso.pressBack()
        shown("Accounts & sync")
        click("‹ Back")
        shown("Calendars")
        show("main")
    }

    @Test fun unsubscribeAsksThenRemovesTheCalendar() {
        // The subscription is created directly through the repository; the test only uses its
        // entry in the list.
        core("subscribe", "name" to "Holidays", "url" to "https://127.0.0.1:9/holidays.ics", "minutes" to 60)
        click("Calendars")
        shown("Holidays")
        click("Holidays")
        click("Unsubscribe")
        rule.onNodeWithText("Remove subscription?").assertExists()
        // The second Unsubscribe is the confirmation button in the dialog.
        click("Unsubscribe")
        shown("Holidays", false)
        show("unsubscribed")
    }

    @Test fun reminderButtonsOpenAndroidSettings() {
        // With exact alarms denied and an event carrying a reminder, the Calendars sheet offers
        // "Allow precise reminders".
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        seed("Standup", LocalDate.now(), "alarms" to JSONArray(listOf(10)))
        click("Calendars")
        shown("Allow precise reminders")
        show("reminders")
        click("Allow precise reminders")
        val activity = shadowOf(rule.activity)
        // nextStartedActivity consumes the recorded intent, so each assertion sees only the intent
        // from the click just before it.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, activity.nextStartedActivity.action)
        click("Android notification settings")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, activity.nextStartedActivity.action)
    }
}
