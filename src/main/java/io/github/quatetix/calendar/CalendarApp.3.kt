package io.github.quatetix.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Vertical pitch of one span lane in dp: the 21dp bar plus a 2dp gap. Lane 2 starts at 46dp and
 * ends at 67dp, inside the 96dp cell.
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
            // The header always starts on Monday to match gridStart; only the day names follow the
            // default locale.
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
        // with(MONDAY) moves within the Monday-to-Sunday week, so this is the Monday on or before
        // the 1st. If the 1st is a Wednesday, the grid starts two days earlier.
        val gridStart = month.atDay(1).with(DayOfWeek.MONDAY)
        // Six rows (42 cells) cover every month. A 31-day month whose 1st is a Sunday needs all
        // six.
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
                                        // Today's highlight takes precedence over the dimming of
                                        // days outside the month.
                                        date == LocalDate.now() -> MaterialTheme.colorScheme.primary
                                        !inMonth -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                                        else -> MaterialTheme.colorScheme.onSurface
                                    },
                                )
                                // Event dots, hidden on narrow cells.
                                BoxWithConstraints(Modifier.fillMaxWidth()) {
                                    // Dots are drawn only when the cell is at least 60dp wide.
                                    if (maxWidth >= 60.dp) {
                                        val isToday = date == LocalDate.now()
                                        val mine = remember(events, date, isToday) {
                                            // A dot is shown for events starting on this date or,
                                            // on today only, for any event not yet ended.
                                            // Multi-day events get dots only on today because
                                            // elsewhere they appear as span bars. At most three
                                            // dots are shown.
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
                        // Each bar is offset by first columns and spans last - first + 1 columns,
                        // less 3dp so adjacent bars don't touch.
                        val dayW = maxWidth / 7
                        // Only three lanes fit in the cell; any further lanes are summarised by "+
                        // more".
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
                        // Tapping "+ more" selects the row's Monday.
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

/** Packs a week's events into lanes so spans in the same lane don't
 *  overlap; each event spans its day columns within the row. */
fun weekLanes(events: List<EventItem>, start: LocalDate): List<List<Span>> {
    // rowEnd is exclusive: the row covers start through start + 6.
    val rowEnd = start.plusDays(7)
    // Keep events that overlap the row. Sorting puts multi-day events first, then all-day events,
    // then the rest by start, so longer spans claim the lower lanes.
    val spanned = events.filter {
        it.start.toLocalDate() < rowEnd && it.end.toInstant() > start.atStartOfDay(ZoneId.systemDefault()).toInstant()
    }.sortedWith(
        compareByDescending<EventItem> { it.multiDay }.thenByDescending { it.allDay }.thenBy { it.start }
    )
    val lanes = mutableListOf<MutableList<Span>>()
    for (e in spanned) {
        // Events starting before the row are clamped to column 0.
        val first = maxOf(0, ChronoUnit.DAYS.between(start, e.start.toLocalDate()).toInt())
        // Subtracting 1ns keeps an event that ends exactly at midnight out of the next day. One
        // ending Wednesday 00:00 ends in Tuesday's column. The result is capped at column 6 and
        // never falls before first, so every span covers at least one column.
        val last = minOf(6, ChronoUnit.DAYS.between(start, e.end.minusNanos(1).toLocalDate()).toInt())
            .coerceAtLeast(first)
        val s = Span(e, first, last)
        // First fit: use the earliest lane with no span overlapping [first, last] inclusive,
        // otherwise open a new lane.
        val lane = lanes.firstOrNull { l -> l.none { it.first <= last && it.last >= first } }
            ?: mutableListOf<Span>().also { lanes += it }
        lane += s
    }
    return lanes
}
