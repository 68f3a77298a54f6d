/*
 * Tests reminder alarms and notifications through Robolectric shadows of AlarmManager and
 * NotificationManager. Events are saved one hour ahead, each with a single 10-minute reminder.
 * CalendarReminders.clock is pinned to a chosen instant before an alarm or broadcast is delivered.
 * settle then drains the main looper and joins the app's worker threads, so posted notifications
 * and rescheduled alarms are in place before the assertions. realClock restores the system clock
 * after each test because the clock persists across tests.
 */
package io.github.quatetix.calendar

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import io.github.quatetix.stubs.host.Host
import java.time.Clock
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val context = Host.setUp() as Application
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Truncating to whole minutes keeps alarm times exact. For example, 09:41:27 becomes 09:41,
     * and one hour later gives a start of 10:41.
     */
    private val start = Instant.now().truncatedTo(ChronoUnit.MINUTES).epochSecond + 3600

    @get:Rule val rule = createEmptyComposeRule()

    init { shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    @After fun realClock() { CalendarReminders.clock = Clock.systemUTC() }

    private fun save(title: String, start: Long): String {
        // Wall times are written in UTC to match the UTC zone, so the stored instant equals the
        // given epoch second.
        fun local(time: Long) = LocalDateTime.ofEpochSecond(time, 0, ZoneOffset.UTC).toString()
        return CalendarRepository(context).execute(command("save_event", "calendar" to "local", "title" to title, "all_day" to false,
            "start" to local(start), "end" to local(start + 1800), "zone" to "UTC", "device_zone" to "UTC",
            "location" to "", "notes" to "", "alarms" to JSONArray(listOf(10)))).getString("uuid")
    }

    private fun clock(time: Long) { CalendarReminders.clock = Clock.fixed(Instant.ofEpochSecond(time), ZoneOffset.UTC) }

    // The receiver and reconcile work on plain threads ("Thread-N"): wait for those running the app's code.
    private fun settle() = repeat(2) {
        shadowOf(Looper.getMainLooper()).idle()
        // Only threads that are still starting (empty stack) or are running app frames are joined,
        // each for up to 10 seconds.
        Thread.getAllStackTraces().filter { (thread, stack) -> thread.name.startsWith("Thread-") && thread != Thread.currentThread() &&
            (stack.isEmpty() || stack.any { it.className.startsWith("io.github.quatetix.calendar") }) }.keys.forEach { it.join(10_000) }
    }

    private fun titles() = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    private fun broadcast(action: String) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
        settle()
    }

    @Test fun dueReminderBecomesOneNotificationThatOpensTheEvent() {
        val uuid = save("Dentist", start)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Once the activity has started and work has settled, one alarm must be pending.
        settle()
        val alarm = alarms.peekNextScheduledAlarm()!!
        // A 10-minute reminder fires at start − 600 seconds, and AlarmManager times are in
        // milliseconds.
        assertEquals((start - 600) * 1000, alarm.triggerAtTime)
        assertEquals(listOf<String>(), titles())

        // One second past the trigger time, the reminder counts as due.
        clock(start - 599)
        alarms.fireAlarm(alarm)
        settle()
        assertEquals(listOf("Dentist"), titles())
        val shown = notifications.allNotifications.single()
        println("Notification: ${shown.extras.getString(Notification.EXTRA_TITLE)} / ${shown.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        // The only reminder has fired, so no later alarm remains.
        assertNull(alarms.peekNextScheduledAlarm())
        // A repeated REMIND broadcast must not post the same reminder twice.
        broadcast("io.github.quatetix.calendar.REMIND")
        assertEquals(listOf("Dentist"), titles())

        // The notification's content intent carries the event uuid, and delivering it to the
        // running activity must open that event.
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(uuid, open.getStringExtra("event"))
        activity.newIntent(open)
        settle()
        rule.waitForIdle()
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(Host::texts)
        println("Tapped: $texts")
        assertFalse("Event not found" in texts)
    }

    @Test fun movedClockPostsWhatCameDueAndSetsTheNextAlarm() {
        save("Standup", start)
        save("Review", start + 3600)
        CalendarReminders.maintain(context)
        // maintain schedules the earliest reminder, which is Standup's at start − 600.
        assertEquals((start - 600) * 1000, alarms.peekNextScheduledAlarm()?.triggerAtTime)

        // start − 300 is past Standup's reminder but before Review's at start + 3600 − 600 = start
        // + 3000. The time-change broadcast therefore posts only Standup and arms Review's alarm.
        clock(start - 300)
        broadcast(Intent.ACTION_TIME_CHANGED)
        assertEquals(listOf("Standup"), titles())
        assertEquals((start + 3000) * 1000, alarms.peekNextScheduledAlarm()?.triggerAtTime)
    }
}
