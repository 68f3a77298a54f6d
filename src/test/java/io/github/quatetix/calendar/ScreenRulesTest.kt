/*
 * Unit-checks the layout rules behind the calendar screens, using hand-built EventItem values in
 * March 2025 in the device zone. It covers which days an event counts on, first-fit packing of
 * spans into week lanes, shared lanes for overlapping timed events, the locale's week start, and
 * how CalendarModel resolves route strings. Extending ScreenBase gives it the app and a compose
 * rule.
 */
package io.github.quatetix.calendar

import androidx.lifecycle.SavedStateHandle
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest : ScreenBase() {
    private fun at(text: String) = LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toEpochSecond()
    private fun item(id: String, start: String, end: String, allDay: Boolean = false) =
        EventItem(JSONObject().put("uuid", id).put("title", id).put("start", at(start)).put("end", at(end)).put("all_day", allDay))
    private fun d(day: Int) = LocalDate.of(2025, 3, day)
    /**
     * Ending exactly at midnight keeps this a one-day event on the 12th.
     */
    private val late = item("late", "2025-03-12T22:00", "2025-03-13T00:00")
    /**
     * The all-day end is exclusive, so the trip covers the 13th to the 15th.
     */
    private val trip = item("trip", "2025-03-13T00:00", "2025-03-16T00:00", true)

    @Test fun midnightEndBelongsToTheDayBefore() {
        assertEquals(listOf(false, true, false), listOf(late.multiDay, late.on(d(12)), late.on(d(13))))
        assertEquals(listOf(true, true, false), listOf(trip.multiDay, trip.on(d(15)), trip.on(d(16))))
    }

    @Test fun weekLanesPackSpansFirstFit() {
        val prior = item("prior", "2025-03-05T08:00", "2025-03-11T00:00")
        val lanes = weekLanes(listOf(late, item("dentist", "2025-03-12T09:00", "2025-03-12T10:00"), trip, prior), d(9))
        // Each string is id plus first and last column in the week starting Sunday 9 March. Trip
        // covers the 13th–15th (columns 4–6). Prior is clipped to 9–10 (0–1). Late overlaps
        // dentist on the 12th (column 3), so it drops to a second lane.
        assertEquals(listOf(listOf("trip46", "prior01", "dentist33"), listOf("late33")), lanes.map { l -> l.map { "${it.item.id}${it.first}${it.last}" } })
    }

    @Test fun timelineSharesLanesWithinAnOverlap() {
        val events = listOf(item("d", "2025-03-12T11:00", "2025-03-12T12:00"), item("c", "2025-03-12T10:00", "2025-03-12T10:30"),
            item("b", "2025-03-12T09:30", "2025-03-12T11:00"), item("a", "2025-03-12T09:00", "2025-03-12T10:00"))
        // a (9–10) and b (9:30–11) overlap, so they take two lanes. c starts as a ends and reuses
        // lane 0. d starts when b ends and overlaps nothing, so it keeps a single column.
        assertEquals(listOf("a02", "b12", "c02", "d01"), timelinePlacements(events).map { "${it.event.id}${it.lane}${it.columns}" })
    }

    @Test fun weekStartFollowsTheLocale() {
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            // German weeks start on Monday: Wednesday 12 March maps to the 10th, and Sunday 9
            // March to the 3rd.
            assertEquals(listOf(d(10), d(3)), listOf(weekStart(d(12)), weekStart(d(9))))
        } finally { Locale.setDefault(locale) }
    }

    @Test fun resolveRouteAsksTheCoreForUnloadedEvents() {
        val uuid = event("Standup", "2025-03-12T09:00", "2025-03-12T09:15", rrule = "FREQ=DAILY;COUNT=3")
        val model = CalendarModel(app, SavedStateHandle())
        // A route is uuid@epoch-second, and 13 March is the second of three daily occurrences,
        // which must resolve to the series uuid.
        assertEquals(uuid, model.resolveRoute(app, "$uuid@${at("2025-03-13T09:00")}"))
        assertNull(model.resolveRoute(app, "nope"))
        // The model's state writes post Compose's apply to the main looper; a reset that drops it stalls later screen tests.
        rule.waitForIdle()
    }
}
