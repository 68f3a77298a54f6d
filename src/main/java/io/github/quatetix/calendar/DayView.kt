/*
 * Draws a one- or two-day calendar with a date header, an all-day strip and a scrollable 24-hour
 * timeline where overlapping timed events sit side by side. timelinePlacements sorts the timed
 * events, groups overlapping runs into clusters and gives each event a lane. DayView then splits a
 * day column's width by each cluster's lane count. Vertical positions map minutes to dp at 64 dp
 * per hour, so the grid is 24 × 64 = 1536 dp tall. All rows read from model.date and model.events.
 */
package io.github.quatetix.calendar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

// Splits events into clusters of overlapping events and puts each event into the first lane that is free at its start.
fun timelinePlacements(events: List<EventItem>): List<TimelinePlacement> {
    // groups collects the clusters. groupEnd is the latest end seen in the current cluster, so a
    // chain where A overlaps B and B overlaps C stays one cluster even when A and C do not
    // overlap.
    val groups = mutableListOf<MutableList<EventItem>>()
    var groupEnd: ZonedDateTime? = null
    for (event in events.sortedBy { it.start }) {
        val end = groupEnd
        // An event starting exactly at groupEnd opens a new cluster. For example, 9:00–10:00 then
        // 10:00–11:00 gives two clusters, each one lane wide.
        if (end == null || event.start >= end) {
            groups.add(mutableListOf())
            groupEnd = event.end
        } else if (event.end > end) {
            groupEnd = event.end
        }
        // groups is never empty here, because the first event always takes the null branch and
        // adds a group.
        groups.last().add(event)
    }
    return groups.flatMap { group ->
        val laneEnds = mutableListOf<ZonedDateTime>()
        // laneEnds holds the end time of the latest event in each lane. The first lane that ended
        // at or before this event's start is reused.
        val lanes = group.map { event ->
            var lane = laneEnds.indexOfFirst { it <= event.start }
            // No lane is free, so a new one is opened. For 9:00–11:00, 9:30–10:00 and 10:00–10:30
            // the lanes are 0, 1 and 1, which gives two columns.
            if (lane < 0) {
                laneEnds.add(event.end)
                lane = laneEnds.lastIndex
            } else {
                laneEnds[lane] = event.end
            }
            event to lane
        }
        // This runs only after every lane is assigned, so each event in a cluster gets the same
        // final column count. That includes events placed before later lanes were opened.
        lanes.map { (event, lane) -> TimelinePlacement(event, lane, laneEnds.size) }
    }
}

@Composable
fun DayView(
    model: CalendarModel,
    two: Boolean,
    open: (EventItem) -> Unit,
    create: (LocalDate, Int) -> Unit
) {
    // When two is true, the view shows model.date and the following day side by side.
    val dates = if (two) listOf(model.date, model.date.plusDays(1)) else listOf(model.date)
    Column {
        // The 64 dp start padding matches the hour-label gutter, so each header lines up over its
        // day column.
        Row(Modifier.fillMaxWidth().padding(start = 64.dp)) {
            dates.forEach { d ->
                Text(
                    dateLabel(d), modifier = Modifier.weight(1f).padding(8.dp),
                    color = if (d == LocalDate.now()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Row(Modifier.fillMaxWidth()) {
            Text(
                "All day",
                modifier = Modifier.width(64.dp).padding(start = 4.dp, top = 8.dp),
                fontSize = 10.sp,
            )
            dates.forEach { d ->
                Column(Modifier.weight(1f)) {
                    // All-day and multi-day events go in this strip. sortedByDescending on a
                    // Boolean puts multi-day events (true) first.
                    model.events.filter { it.on(d) && (it.allDay || it.multiDay) }
                        .sortedByDescending { it.multiDay }.forEach { e ->
                        Surface(
                            Modifier.fillMaxWidth().padding(2.dp).clickable { open(e) },
                            shape = MaterialTheme.shapes.small,
                            color = color(e.color).copy(alpha = 0.2f)
                        ) {
                            Text(
                                e.title, modifier = Modifier.padding(6.dp),
                                color = eventInk(e.color), fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis, maxLines = 1
                            )
                        }
                    }
                }
            }
        }
        HorizontalDivider()
        // 448 dp is converted to pixels for the initial scroll position. That is 7 hours × 64 dp,
        // so the timeline opens around 07:00.
        Row(Modifier.fillMaxSize().verticalScroll(rememberScrollState((448 * LocalDensity.current.density).toInt()))) {
            Column(Modifier.width(64.dp)) {
                repeat(24) { h ->
                    Text(
                        LocalTime.of(h, 0).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)),
                        modifier = Modifier.height(64.dp).padding(start = 3.dp, top = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            // Each date gets a 1536 dp column, which is 24 hours × 64 dp. BoxWithConstraints
            // supplies maxWidth for the lane math.
            dates.forEach { d ->
                BoxWithConstraints(Modifier.weight(1f).height(1536.dp)) {
                    Column {
                        // Each hour cell passes its date and hour to create. Event surfaces are
                        // drawn later in the same Box, so they sit on top of the cells.
                        repeat(24) { h ->
                            Box(Modifier.height(64.dp).fillMaxWidth().clickable { create(d, h) }) {
                                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f))
                            }
                        }
                    }
                    // This filter leaves out strip events, so only timed single-day events reach
                    // the lane layout.
                    val events = model.events.filter { it.on(d) && !it.allDay && !it.multiDay }.sortedBy { it.start }
                    timelinePlacements(events)
                        .forEach { placement ->
                            val e = placement.event
                            // top is the start's clock time in minutes after midnight. For
                            // example, 13:30 gives 810 minutes, and 810 × 64 / 60 = 864 dp.
                            val top = (e.start.hour * 60 + e.start.minute)
                            // A floor of 20 minutes keeps very short events about 21.3 dp tall.
                            val height = (Duration.between(e.start, e.end).toMinutes()).coerceAtLeast(20)
                            // The column width is divided equally among the cluster's lanes. For
                            // example, 300 dp with 3 columns gives 100 dp lanes, and lane 2 sits
                            // at x = 200 dp. Each block is trimmed by 2 dp to leave a gap.
                            val width = maxWidth / placement.columns
                            val left = width * placement.lane
                            Surface(
                                Modifier.offset(x = left, y = (top * 64 / 60f).dp).width(width - 2.dp)
                                    .height((height * 64 / 60f).dp).clickable { open(e) },
                                shape = MaterialTheme.shapes.small,
                                color = color(e.color).copy(alpha = 0.24f)
                            ) {
                                Column(Modifier.padding(6.dp)) {
                                    Text(
                                        e.title,
                                        color = eventInk(e.color),
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 3,
                                    )
                                    Text(
                                        timeLabel(e.start),
                                        color = eventInk(e.color),
                                        fontSize = 10.sp,
                                    )
                                }
                            }
                        }
                    // The current-time line appears only in today's column. Its position uses
                    // LocalTime.now() as read during composition.
                    if (d == LocalDate.now()) {
                        val t = LocalTime.now()
                        HorizontalDivider(
                            Modifier.offset(y = ((t.hour * 60 + t.minute) * 64 / 60f).dp),
                            thickness = 2.dp,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }
    }
}

/** An event's lane within its overlap cluster and the cluster's lane count. */
data class TimelinePlacement(val event: EventItem, val lane: Int, val columns: Int)
