package io.github.quatetix.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EventRow(event: EventItem, open: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = open)
            .padding(horizontal = 20.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A thin rounded bar in the event's colour marks its calendar.
        Box(Modifier.width(4.dp).height(32.dp).background(color(event.color), CircleShape))
        Column(Modifier.weight(1f)) {
            Text(event.title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank location adds no line, keeping rows without one shorter.
            if (event.location.isNotBlank()) Text(event.location, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            if (event.conflict) Text("Sync conflict · Review", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        // The end is moved back one nanosecond before taking its date, so an event ending exactly
        // at midnight shows the previous day as its last date.
        Text(
            if (event.multiDay) "${dateLabel(event.start.toLocalDate())}\n${dateLabel(event.end.minusNanos(1).toLocalDate())}"
            else if (event.allDay) "All day" else timeLabel(event.start),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
        )
    }
}

@Composable
private fun Agenda(events: List<EventItem>, open: (EventItem) -> Unit) {
    LazyColumn {
        // Events are grouped by start date only, so a multi-day event appears once, under its
        // first day. The sorted map keeps the date headers in ascending order.
        val groups = events.groupBy { it.start.toLocalDate() }.toSortedMap()
        groups.forEach { (date, items) ->
            item { Text(dateLabel(date), Modifier.padding(horizontal = 20.dp, vertical = 12.dp), style = MaterialTheme.typography.titleMedium) }
            // multi-day and all-day events first, then by start time
            for (event in items.sortedWith(compareByDescending<EventItem> { it.multiDay }.thenByDescending { it.allDay }.thenBy { it.start })) {
                item { EventRow(event) { open(event) } }
            }
        }
    }
}
