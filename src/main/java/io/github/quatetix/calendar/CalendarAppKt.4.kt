package io.github.quatetix.calendar

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each selection launches its own coroutine; nothing here cancels or merges earlier launches.
 */
private fun onEventSelected(
    scope: CoroutineScope,
    model: CalendarModel,
    context: Context,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
): (EventItem) -> Unit = { it: EventItem ->
    scope.launch { eventSelectCoroutine(it, model, context, busy, loading) }
}

private fun onEventAction(
    scope: CoroutineScope,
    model: CalendarModel,
    context: Context,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
): (EventItem) -> Unit = { it: EventItem ->
    scope.launch { eventActionCoroutine(it, model, context, busy, loading) }
}

@Composable
private fun LazyItemScope.eventItem(
    item: EventItem,
    scope: CoroutineScope,
    model: CalendarModel,
    context: Context,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    // The lambda is reused across recompositions while these keys stay equal, so EventRow receives
    // the same onClick instance.
    val onClick: () -> Unit = remember(scope, model, context, busy, item) {
        { scope.launch { eventRowCoroutine(item, model, context, loading, busy) } }
    }
    EventRow(item, onClick)
}

@Composable
private fun ColumnScope.calendarSheetContent(
    model: CalendarModel,
    sheetVisible: MutableState<Boolean>,
) {
    val onDismiss = remember(sheetVisible) { { setSheetVisible(sheetVisible, false) } }
    CalendarsSheet(model, onDismiss)
}

private fun onCalendarUuidSelected(
    scope: CoroutineScope,
    dialogVisible: MutableState<Boolean>,
    model: CalendarModel,
    context: Context,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
): (String) -> Unit = { uuid: String ->
    setDialogVisible(dialogVisible, false)
    scope.launch { uuidCoroutine(uuid, model, context, busy, loading) }
}

@Composable
private fun Weekdays() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        repeat(7) { i ->
            val day = DayOfWeek.of(((firstDay().value - 1 + i) % 7) + 1)
            Text(
                day.getDisplayName(TextStyle.NARROW, Locale.getDefault()),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun DayNumber(
    date: LocalDate,
    selected: LocalDate,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // LocalDate.now() is read only when this recomposes, so the highlight does not move at
    // midnight by itself.
    val today = date == LocalDate.now()
    val isSelected = date == selected
    Box(
        modifier = modifier
            .height(38.dp)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = date.dayOfMonth.toString(),
            modifier = Modifier
                .background(
                    when {
                        // Today wins over selection, so a selected today keeps this fill instead
                        // of surfaceVariant.
                        today -> Color(0xFFE25160)
                        isSelected -> MaterialTheme.colorScheme.surfaceVariant
                        else -> Color.Transparent
                    },
                    CircleShape
                )
                .padding(8.dp),
            color = when {
                // Today's white text also overrides the dimmed weekend colour below.
                today -> Color.White
                listOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY).contains(date.dayOfWeek) -> MaterialTheme.colorScheme.onSurfaceVariant
                else -> MaterialTheme.colorScheme.onBackground
            },
            fontSize = 20.sp,
            fontWeight = if (today || isSelected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
