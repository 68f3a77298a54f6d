package io.github.quatetix.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
    val month = selected.withDayOfMonth(1)
    val first = weekStart(month)
    // Blank cells before day 1 under the configured first weekday. Adding 7 keeps the result
    // non-negative, since Kotlin's % keeps the dividend's sign: a Wednesday start (3) with Sunday
    // first (7) gives (3 - 7 + 7) % 7 = 3.
    val lead = ((month.dayOfWeek.value - firstDay().value) + 7) % 7
    // Rounds up to whole weeks, e.g. lead 6 with 31 days gives 43 / 7 = 6 rows, while a 28-day
    // month with lead 0 gives 4.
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
                        // Days of the neighbouring months keep their column but show nothing, so
                        // the row still splits into seven equal cells.
                        Spacer(Modifier.weight(1f).height(38.dp))
                    } else {
                        DayNumber(day, selected, { select(day) }, Modifier.weight(1f))
                    }
                }
            }
            if (expanded) {
                val lanes = weekLanes(events, weekFirst)
                BoxWithConstraints(Modifier.fillMaxWidth().height(76.dp)) {
                    WeekLanesContent(lanes, select, weekFirst, open, this)
                }
            } else {
                Row(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
                    days.forEach { day ->
                        Row(Modifier.weight(1f).height(8.dp), horizontalArrangement = Arrangement.Center) {
                            if (day.month == month.month) {
                                // A day shows at most four dots, one per distinct colour among its
                                // events.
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
