/*
 * Drives MainActivity through launch intents and taps. launch puts Boolean extras as booleans and
 * every other value as its string form. see waits up to five seconds for each text, miss checks
 * absence at once, and tap clicks the first match and waits for idle. event saves through the
 * repository in the device zone and returns the uuid. ScreenTest seeds three events around 12
 * March 2025 and checks the views, navigation, routes, and that the chosen view survives restarts.
 */
package io.github.quatetix.calendar

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import io.github.quatetix.stubs.host.Host
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Drives the real MainActivity as a user would. */
abstract class ScreenBase {
    val app = Host.setUp() as Application
    @get:Rule val rule = createEmptyComposeRule()

    fun launch(key: String, value: Any): ActivityScenario<MainActivity> = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).apply { if (value is Boolean) putExtra(key, value) else putExtra(key, value.toString()) })
    fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    fun see(vararg texts: String) = texts.forEach { t -> rule.waitUntil(5_000) { count(t) > 0 } }
    /**
     * miss does not wait, so it only holds after a preceding see has let the screen settle.
     */
    fun miss(text: String) = check(count(text) == 0) { "$text shown" }
    fun tap(text: String) { see(text); rule.onAllNodesWithText(text).onFirst().performClick(); rule.waitForIdle() }
    fun view(label: String) { tap("⋮"); tap(label) }
    fun event(title: String, start: String, end: String, allDay: Boolean = false, rrule: String? = null): String =
        CalendarRepository(app).execute(command("save_event", "calendar" to "local", "title" to title, "all_day" to allDay,
            "start" to start, "end" to end, "zone" to ZoneId.systemDefault().id, "rrule" to rrule)).getString("uuid")
}

@RunWith(RobolectricTestRunner::class)
class ScreenTest : ScreenBase() {
    private val day = LocalDate.of(2025, 3, 12)
    private fun events() = event("Dentist", "2025-03-12T09:00", "2025-03-12T10:00").also {
        // Late show ends at midnight and so stays on the 12th, and Trip is all-day from the 13th.
        event("Late show", "2025-03-12T22:00", "2025-03-13T00:00"); event("Trip", "2025-03-13", "2025-03-15", true)
    }

    @Test fun viewsShowEventsOnTheirDays() {
        events(); launch("date", day)
        see("Dentist", "Late show"); miss("Trip")
        tap("13"); see("Trip"); miss("Late show")
        view("Month with events"); see("Dentist", "Late show", "Trip")
        view("Day"); see("Trip"); miss("Late show")
        // In Day view, "<" steps back one day, from the 13th to the 12th.
        tap("<"); see("Late show"); miss("Trip")
        view("Two days"); see("Dentist", "Late show", "Trip")
        view("Agenda"); see("Dentist", "Late show", "Trip")
        // The Year view shows month abbreviations but no event titles.
        view("Year"); see("Mar"); miss("Trip")
    }

    @Test fun navigationStepsByTheViewsUnit() {
        launch("date", day)
        // In the month view, arrows step by one month: ">" goes to April, and two "<" taps go back
        // to February.
        tap(">"); see("April"); tap("<"); tap("<"); see("February")
        // Day view steps by one day (12 → 13 February), and Two days steps by two (13–14 → 15–16).
        view("Day"); tap(">"); see(dateLabel(LocalDate.of(2025, 2, 13)))
        view("Two days"); tap(">"); see(dateLabel(LocalDate.of(2025, 2, 15)), dateLabel(LocalDate.of(2025, 2, 16)))
        view("Agenda"); tap(">"); see("March")
        view("Year"); see("2025"); tap(">"); see("2026"); tap("‹ 2025"); see("2025")
        // Tapping a month in the year grid opens that month, and the year link leads back to the
        // grid.
        tap("Jun"); see("June"); tap("‹ 2025"); see("‹ 2024")
        view("Day"); tap("Today"); see(dateLabel(LocalDate.now()))
    }

    @Test fun eventsAndRoutesOpen() {
        val uuid = events()
        launch("date", day).use { tap("Dentist"); see("Cancel") }
        launch("event", uuid).use { see("Cancel") }
        launch("event", "nope").use { see("Event not found") }
        // A true widget_weather extra opens the weather location screen.
        launch("widget_weather", true).use { see("Use current location") }
        // A malformed date falls back to today.
        launch("date", "2025-13-45").use { see(dateLabel(LocalDate.now())) }
    }

    @Test fun viewIsKeptAcrossRestarts() {
        launch("date", day).use { view("Day"); see("All day"); it.recreate(); see("All day") }
        // A fresh launch still opens in Day view, so the choice outlives the activity instance.
        launch("date", day).use { see("All day") }
    }
}
