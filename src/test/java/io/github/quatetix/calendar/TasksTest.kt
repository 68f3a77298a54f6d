/*
 * Tests how reminders from a stub TasksProvider appear in the agenda for 12 March 2025 and how
 * tapping them hands off to the tasks app. tasks() installs the provider with two entries, and
 * agenda() launches the activity on that date in Agenda view and returns its model. The tests
 * cover colour, the intent sent on a tap, live additions, hiding the task calendar, a failed
 * hand-off, and the messages shown when the provider is missing or its signature differs.
 */
package io.github.quatetix.calendar

import android.content.pm.Signature
import io.github.quatetix.stubs.tasks.TasksProvider
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TasksTest : ScreenBase() {
    /**
     * This converts a local time in March 2025 in the system zone to epoch seconds; for example,
     * at(12, 8) is 12 March at 08:00.
     */
    private fun at(day: Int, hour: Int) = LocalDateTime.of(2025, 3, day, hour, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
    private fun agenda(): CalendarModel {
        lateinit var model: CalendarModel
        launch("date", "2025-03-12").onActivity { model = it.model }
        view("Agenda")
        return model
    }
    private fun tasks() = TasksProvider.install(app).apply { add("t1", "Water plants", at(12, 8), at(12, 9)); add("t2", "Pay rent", at(14, 0), at(15, 0), true) }

    @Test fun entriesShowAndOpenTheTasksApp() {
        val tasks = tasks()
        val model = agenda()
        see("Water plants", "Pay rent")
        // Every task entry must carry the same single colour.
        assertEquals(setOf("#7B5EA7"), model.events.filter { it.task }.map { it.color }.toSet())
        tap("Water plants")
        val intent = shadowOf(app).nextStartedActivity
        // The hand-off intent must use this action and carry the task id "t1" in the "task" extra.
        assertEquals(listOf("io.github.quatetix.tasks.OPEN_TASK", "t1"), listOf(intent.action, intent.getStringExtra("task")))
        miss("Couldn't open"); miss("Cancel")
        // An entry added to the provider after the screen opened must still appear.
        tasks.add("t3", "Call mum", at(13, 10), at(13, 11)); see("Call mum")
        // Marking the TaskAgenda calendar invisible and then refreshing must remove task entries
        // from the agenda.
        CalendarRepository(app).execute(command("update_calendar", "id" to TaskAgenda.ID, "visible" to false)); model.refresh()
        rule.waitUntil(5_000) { count("Pay rent") == 0 }
    }

    @Test fun failedHandOffShowsTheMessage() {
        // With checkActivities(true), Robolectric throws when no activity can handle a started
        // intent, so the tap's hand-off fails.
        tasks(); shadowOf(app).checkActivities(true)
        agenda(); tap("Water plants"); see("Open Aurora Tasks to view this reminder"); miss("Couldn't open")
    }

    @Test fun refusalsGiveTheirMessages() {
        val model = agenda()
        // Before the provider is installed, the model reports the install message.
        rule.waitUntil(5_000) { model.tasksStatus == "Install or update Aurora Tasks to show reminders" }
        // This swaps the stub package's signing certificate for a different one, so the read must
        // be refused with the certificate message.
        tasks(); shadowOf(app.packageManager).getInternalMutablePackageInfo(TasksProvider.PACKAGE).signatures = arrayOf(Signature("b0"))
        assertEquals("Calendar and Tasks must use matching Aurora signing certificates", TaskAgenda.read(app, 0, 1, "").message)
    }
}
