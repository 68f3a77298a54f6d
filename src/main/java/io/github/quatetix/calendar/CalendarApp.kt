/*
 * Draws the calendar's month, year and agenda screens with Compose, from a list of EventItem
 * values. weekLanes turns one week's events into non-overlapping lanes of Span column ranges. The
 * month grids draw those lanes as tinted bars, either through WeekLanesContent or inline, on top
 * of the day numbers. Taps are reported back through the select/open callbacks instead of changing
 * state here. The year view and agenda only read the date and events they are given.
 */
package io.github.quatetix.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import androidx.compose.foundation.lazy.LazyColumn

// The month grid: the weekday header, each week's day numbers, and either the event lanes
// or the colour dots for each day.
@Composable
@Suppress("MagicNumber")
fun MonthView(
    selected: LocalDate,
    events: List<EventItem>,
    expanded: Boolean,
    select: (LocalDate) -> Unit,
    open: (EventItem) -> Unit,
) {
    // Every following date is derived from the first of the selected month, so the day of month in
    // selected only matters for highlighting.
    val month = selected.withDayOfMonth(1)
    val first = weekStart(month)
    // Counts the blank cells before day 1, wrapped into 0..6. For example, a month starting on
    // Wednesday (3) with firstDay Monday (1) gives (3 - 1 + 7) % 7 = 2.
    val lead = ((month.dayOfWeek.value - firstDay().value) + 7) % 7
    // Ceiling division of the used cells by 7. With lead 2 and a 31-day month, (2 + 31 + 6) / 7 =
    // 5 rows.
    val weeks = (lead + month.lengthOfMonth() + 6) / 7

    Column {
        Weekdays()
        repeat(weeks) { week ->
            val weekFirst = first.plusWeeks(week.toLong())
            val days = (0..6).map { weekFirst.plusDays(it.toLong()) }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                days.forEach { day ->
                    if (day.month != month.month) {
                        // Days outside the month still take a weight-1 slot, so the in-month days
                        // stay under their weekday columns.
                        Spacer(Modifier.weight(1f).height(38.dp))
                    } else {
                        DayNumber(day, selected, { select(day) }, Modifier.weight(1f))
                    }
                }
            }
            if (expanded) {
                // Lanes are computed here for the row starting at weekFirst, the same date the
                // bars' column offsets are measured from.
                val lanes = weekLanes(events, weekFirst)
                // 76 dp fits the three drawn lanes: the last bar starts at 2 × 23 = 46 dp and ends
                // at 67 dp.
                BoxWithConstraints(Modifier.fillMaxWidth().height(76.dp)) {
                    WeekLanesContent(lanes, select, weekFirst, open, this)
                }
            } else {
                Row(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
                    days.forEach { day ->
                        Row(Modifier.weight(1f).height(8.dp), horizontalArrangement = Arrangement.Center) {
                            if (day.month == month.month) {
                                // Dots show the distinct colours of the day's events, up to four,
                                // so two events sharing a colour give one dot.
                                events.filter { it.on(day) }.map { it.color }.distinct().take(4).forEach { c ->
                                    Box(
                                        Modifier
                                            .padding(horizontal = 1.dp)
                                            .width(7.dp)
                                            .height(5.dp)
                                            .background(color(c), CircleShape),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Vertical step between lanes in dp; lane n is offset n × 23 dp, and the 21 dp bar leaves a 2 dp
 * gap.
 */
private const val MONTH_ROW_H = 23

@Composable
private fun MonthView(
    month: YearMonth,
    events: List<EventItem>,
    selected: LocalDate,
    onSelect: (LocalDate) -> Unit,
    onEventClick: (EventItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            // The header here is always Monday-first, independent of firstDay.
            val first = DayOfWeek.MONDAY
            repeat(7) { i ->
                Text(
                    first.plus(i.toLong()).getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Moves back to the Monday of the 1st's ISO week, so the grid starts on or before the 1st.
        // A month starting on Sunday begins six days earlier.
        val gridStart = month.atDay(1).with(DayOfWeek.MONDAY)
        // Six rows (42 cells) always cover the worst case of 6 leading days plus 31 days.
        val weeks = 6
        val cellH = 96.dp
        repeat(weeks) { w ->
            val row = (0..6).map { gridStart.plusDays((w * 7 + it).toLong()) }
            Column(Modifier.fillMaxWidth()) {
                // Lanes of event spans for this week row.
                val lanes = remember(events, row, month) { weekLanes(events, row.first()) }
                Box(Modifier.fillMaxWidth().height(cellH)) {
                    // Layer 1: tappable day columns (click, day number, dots).
                    Row(Modifier.fillMaxSize()) {
                        row.forEach { date ->
                            val inMonth = YearMonth.from(date) == month
                            Column(
                                Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                                    .background(
                                        if (date == selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
                                        else Color.Transparent
                                    )
                                    .clickable { onSelect(date) }
                                    .padding(4.dp),
                            ) {
                                Text(
                                    "${date.dayOfMonth}",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = if (date == LocalDate.now()) FontWeight.Bold else FontWeight.Normal,
                                    color = when {
                                        // Today is checked first, so it keeps the primary colour
                                        // even when it falls outside the month.
                                        date == LocalDate.now() -> MaterialTheme.colorScheme.primary
                                        !inMonth -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                                        else -> MaterialTheme.colorScheme.onSurface
                                    },
                                )
                                // Event dots, hidden on narrow cells.
                                BoxWithConstraints(Modifier.fillMaxWidth()) {
                                    // Dots are drawn only when the cell is at least 60 dp wide.
                                    if (maxWidth >= 60.dp) {
                                        val isToday = date == LocalDate.now()
                                        val mine = remember(events, date, isToday) {
                                            // A day gets events that start on it. Today also gets
                                            // any event whose end is still in the future.
                                            // Multi-day events appear only in today's cell, since
                                            // the bars already show them. At most three are kept.
                                            events.filter {
                                                (it.start.toLocalDate() == date ||
                                                        (date == LocalDate.now() && it.end.toInstant().isAfter(Instant.now()))) &&
                                                        (!it.multiDay || isToday)
                                            }.take(3)
                                        }
                                        if (mine.isNotEmpty()) {
                                            Row {
                                                mine.forEach { e ->
                                                    Box(
                                                        Modifier
                                                            .padding(end = 3.dp, top = 1.dp)
                                                            .size(5.dp)
                                                            .background(
                                                                color(e.color), RoundedCornerShape(4.dp)
                                                            )
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Layer 2: span bars + overflow labels, which draw on top
                    // of the day numbers and handle their own taps.
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        // A bar starts at dayW × first and covers last - first + 1 columns, less 3
                        // dp. For example, at 350 dp width dayW is 50, and span 2..4 gives x = 100
                        // dp and width 147 dp.
                        val dayW = maxWidth / 7
                        lanes.take(3).forEachIndexed { lane, spans ->
                            spans.forEach { (item, first, last) ->
                                Surface(
                                    modifier = Modifier
                                        .offset(x = dayW * first, y = (lane * MONTH_ROW_H).dp)
                                        .width(dayW * (last - first + 1) - 3.dp)
                                        .height(21.dp)
                                        .clickable { onEventClick(item) },
                                    shape = RoundedCornerShape(5.dp),
                                    color = color(item.color).copy(alpha = 0.23f),
                                ) {
                                    Text(
                                        item.title,
                                        modifier = Modifier.padding(horizontal = 3.dp),
                                        color = eventInk(item.color),
                                        fontSize = 10.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                        // Lanes past the third are not drawn, so this label appears only then;
                        // tapping it selects the row's first date.
                        if (lanes.size > 3) {
                            Text(
                                "+ more",
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(end = 8.dp)
                                    .clickable { onSelect(row.first()) },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** An event's columns (0 to 6) within one week row. */
data class Span(val item: EventItem, val first: Int, val last: Int)

/** Draws a week's lanes as tappable bars under the day numbers; lanes past the third are left to "+ more". */
@Composable
fun WeekLanesContent(lanes: List<List<Span>>, select: (LocalDate) -> Unit, weekFirst: LocalDate, open: (EventItem) -> Unit, scope: BoxWithConstraintsScope) {
    /**
     * Bar geometry matches the inline month grid: one seventh of the width per column and
     * MONTH_ROW_H per lane.
     */
    val dayW = scope.maxWidth / 7
    lanes.take(3).forEachIndexed { lane, spans ->
        spans.forEach { (item, first, last) ->
            Surface(
                modifier = Modifier
                    .offset(x = dayW * first, y = (lane * MONTH_ROW_H).dp)
                    .width(dayW * (last - first + 1) - 3.dp)
                    .height(21.dp)
                    .clickable { open(item) },
                shape = RoundedCornerShape(5.dp),
                color = color(item.color).copy(alpha = 0.23f),
            ) {
                Text(item.title, Modifier.padding(horizontal = 3.dp), color = eventInk(item.color), fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
    if (lanes.size > 3) {
        // align is only available inside a BoxScope, so it is built in scope, which is passed in
        // from the caller's BoxWithConstraints.
        Text("+ more", with(scope) { Modifier.align(Alignment.BottomEnd) }.padding(end = 8.dp).clickable { select(weekFirst) }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
    }
}

/** Packs a week's events into lanes so spans in the same lane don't
 *  overlap; each event spans its day columns within the row. */
fun weekLanes(events: List<EventItem>, start: LocalDate): List<List<Span>> {
    // rowEnd is exclusive: the day after the row's seventh day.
    val rowEnd = start.plusDays(7)
    val spanned = events.filter {
        // An event is kept if it starts before rowEnd and ends after the row's first midnight in
        // the system zone. An event ending exactly at that midnight is dropped.
        it.start.toLocalDate() < rowEnd && it.end.toInstant() > start.atStartOfDay(ZoneId.systemDefault()).toInstant()
    }.sortedWith(
        compareByDescending<EventItem> { it.multiDay }.thenByDescending { it.allDay }.thenBy { it.start }
    )
    // Multi-day events go first, then all-day ones, then the rest by start, so the longer spans
    // claim the lowest lanes.
    val lanes = mutableListOf<MutableList<Span>>()
    for (e in spanned) {
        // Events that began before the row are clamped to column 0.
        val first = maxOf(0, ChronoUnit.DAYS.between(start, e.start.toLocalDate()).toInt())
        // Subtracting one nanosecond makes an end at midnight count as the previous day. For
        // example, Tuesday 10:00 to Thursday 00:00 in a Monday row gives first 1 and last 2. The
        // result is capped at 6 and kept at least first, so each span covers one or more columns.
        val last = minOf(6, ChronoUnit.DAYS.between(start, e.end.minusNanos(1).toLocalDate()).toInt())
            .coerceAtLeast(first)
        val s = Span(e, first, last)
        // First-fit: the event joins the first lane where no span overlaps columns first..last,
        // with inclusive ends. Otherwise it opens a new lane appended at the end.
        val lane = lanes.firstOrNull { l -> l.none { it.first <= last && it.last >= first } }
            ?: mutableListOf<Span>().also { lanes += it }
        lane += s
    }
    return lanes
}

// Lays out a year as four rows of three months, each month showing its
// name and a six-week grid of days.
@Composable
internal fun YearView(date: LocalDate, select: (LocalDate) -> Unit) {
    // Four lazy items, each holding a row of three months.
    LazyColumn(Modifier.padding(horizontal = 16.dp)) {
        for (i in 0..3) {
            item {
                Row(Modifier.fillMaxWidth().padding(bottom = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    for (j in 0..2) {
                        // i × 3 + j + 1 walks months 1 to 12. For example, i = 2 and j = 1 gives
                        // August.
                        val month = LocalDate.of(date.year, i*3+j+1, 1)
                        Column(Modifier.weight(1f).clickable { select(month) }) {
                            // The month name is highlighted only when it is the current month of
                            // the current year.
                            Text(month.month.getDisplayName(TextStyle.SHORT, Locale.getDefault()), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = if (month.month == LocalDate.now().month && date.year == LocalDate.now().year) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground, modifier = Modifier.padding(bottom = 10.dp))
                            val start = weekStart(month)
                            // Every mini month gets six week rows; cells outside the month hold
                            // empty text so the grid keeps its shape.
                            for (w in 0..5) Row(Modifier.fillMaxWidth()) {
                                for (d in 0..6) {
                                    val day = start.plusDays(w*7L+d)
                                    val sameMonth = day.month == month.month
                                    val today = day == LocalDate.now()
                                    // Only today's cell gets the filled circle and white digits.
                                    Text(if (sameMonth) day.dayOfMonth.toString() else "", Modifier.weight(1f).height(19.dp).background(if (today) Color(0xFF1765BF) else Color.Transparent, CircleShape), color = if (today) Color.White else MaterialTheme.colorScheme.onBackground, fontSize = 9.sp, textAlign = TextAlign.Center)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun EventRow(event: EventItem, open: () -> Unit) {
    // A tap anywhere on the row calls open.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = open)
            .padding(horizontal = 20.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A thin bar in the event's colour marks the row.
        Box(Modifier.width(4.dp).height(32.dp).background(color(event.color), CircleShape))
        Column(Modifier.weight(1f)) {
            Text(event.title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The location line is shown only when it has non-blank text.
            if (event.location.isNotBlank()) Text(event.location, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // Events flagged as in conflict get an extra line in the error colour.
            if (event.conflict) Text("Sync conflict · Review", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        // Multi-day events show their first and last dates, the last taken from the end minus one
        // nanosecond so a midnight end is not counted. All-day events show "All day", and the rest
        // show their start time.
        Text(
            if (event.multiDay) "${dateLabel(event.start.toLocalDate())}\n${dateLabel(event.end.minusNanos(1).toLocalDate())}"
            else if (event.allDay) "All day" else timeLabel(event.start),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
        )
    }
}

@Composable
internal fun Agenda(events: List<EventItem>, open: (EventItem) -> Unit) {
    LazyColumn {
        // Groups are keyed by start date only, so a multi-day event is listed once, under its
        // first day. The sorted map orders the headers by ascending date.
        val groups = events.groupBy { it.start.toLocalDate() }.toSortedMap()
        groups.forEach { (date, items) ->
            item { Text(dateLabel(date), Modifier.padding(horizontal = 20.dp, vertical = 12.dp), style = MaterialTheme.typography.titleMedium) }
            // multi-day and all-day events first, then by start time
            for (event in items.sortedWith(compareByDescending<EventItem> { it.multiDay }.thenByDescending { it.allDay }.thenBy { it.start })) {
                // Each event is its own lazy item, and each tap passes that event to open.
                item { EventRow(event) { open(event) } }
            }
        }
    }
}
