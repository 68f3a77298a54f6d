/*
 * Draws the main calendar screen with Jetpack Compose, along with the color and week helpers it
 * uses. CalendarApp keeps flags for open screens and sheets in remembered state. It hands the
 * whole screen to the accounts, widget weather or settings screen when one is set. Otherwise it
 * lays out a header, a body chosen by model.mode and a footer, then draws dialogs and sheets on
 * top. Route and subscription inputs first clear those flags, then open an event, show widget
 * weather settings or start an import, and call consumed. Opening an event sets editingEventId; an
 * effect loads it into importedEvent through model.detail, and a non-null importedEvent shows the
 * EventEditor.
 */
package io.github.quatetix.calendar

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.WeekFields
import java.util.Locale
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import java.time.format.TextStyle
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.CoroutineScope

// Falls back to a default blue when the string is not a parsable color.
fun color(value: String) = runCatching { Color(android.graphics.Color.parseColor(value)) }.getOrDefault(Color(0xFF72ACFF))
// Blends the event color toward black or white until it reaches a 4.5:1 contrast ratio
// against the event's tinted background.
@Composable
fun eventInk(value: String): Color {
    val raw = color(value)
    // The raw color at 23% alpha over the theme background gives the tinted fill, and every
    // contrast check below is measured against this fill.
    val fill = raw.copy(alpha = 0.23f).compositeOver(MaterialTheme.colorScheme.background)
    // Contrast ratio from relative luminance, (lighter + 0.05) / (darker + 0.05), ranging from 1
    // to 21. For example, white (1.0) against black (0.0) gives 1.05 / 0.05 = 21.
    fun ratio(foreground: Color) =
        (maxOf(foreground.luminance(), fill.luminance()) + 0.05f) / (minOf(foreground.luminance(), fill.luminance()) + 0.05f)
    // Tries 21 blends from the raw color (step 0) to pure black or white (step 20) in 0.05 steps,
    // and keeps the first that passes, so the ink moves as little as it can. Black is the target
    // for fills brighter than 0.4 luminance, and it always passes there, since (0.4 + 0.05) / 0.05
    // = 9. With white and a fill of 0.3, the best ratio is 1.05 / 0.35 = 3.0, so nothing passes
    // and plain white is returned.
    return (0..20).map { lerp(raw, if (fill.luminance() > 0.4f) Color.Black else Color.White, it / 20f) }
        .firstOrNull { ratio(it) >= 4.5f } ?: if (fill.luminance() > 0.4f) Color.Black else Color.White
}
/**
 * Read from the default Locale on every call, so the week layout follows locale changes without
 * caching.
 */
fun firstDay(): DayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek
/**
 * Counts how many days the date lies past the locale's first weekday; adding 7 keeps the value
 * non-negative before the modulo. Thursday (4) with a Monday start gives (4 - 1 + 7) % 7 = 3 days
 * back. With a Sunday start (7) it gives (4 - 7 + 7) % 7 = 4 days back.
 */
fun weekStart(date: LocalDate): LocalDate = date.minusDays(((date.dayOfWeek.value - firstDay().value + 7) % 7).toLong())
/**
 * Both labels use the default locale's localized patterns, medium for dates and short for times.
 */
fun dateLabel(date: LocalDate): String = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
fun timeLabel(date: ZonedDateTime): String = date.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
@Composable
fun Pill(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A minimum height of 48dp keeps the pill a comfortable touch target even when its label is
    // short.
    FilledTonalButton(onClick, modifier = modifier.heightIn(min = 48.dp), shape = CircleShape, contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)) {
        Text(label, fontSize = 17.sp)
    }
}

/**
 * route and subscription are one-shot inputs. Each is acted on when its value changes, and
 * consumed is called afterward.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("FunctionName")
@Composable
fun CalendarApp(
    model: CalendarModel,
    route: String? = null,
    subscription: String? = null,
    consumed: () -> Unit = {}
) {
    // Flags held with rememberSaveable survive configuration changes. pendingHour, menuExpanded,
    // importedEvent and routeError use plain remember and reset instead. The editor still comes
    // back because editingEventId is saved and reloads importedEvent.
    var editingEventId by rememberSaveable { mutableStateOf<String?>(null) }
    var showAccounts by rememberSaveable { mutableStateOf(false) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showWidgetWeatherSettings by rememberSaveable { mutableStateOf(false) }
    var showCalendars by rememberSaveable { mutableStateOf(false) }
    var showSearch by rememberSaveable { mutableStateOf(false) }
    var creating by rememberSaveable { mutableStateOf(false) }
    var importing by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingHour by remember { mutableIntStateOf(10) }
    var menuExpanded by remember { mutableStateOf(false) }
    val importedEvent = remember { mutableStateOf<JSONObject?>(null) }
    var routeError by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val headerColors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)

    // Opens the event a route points at, or reports that it can't be found.
    fun open(target: String) {
        val id = model.resolveRoute(context, target)
        // resolveRoute has three outcomes: null reports an error, an empty string does nothing,
        // and any other value becomes the event to load.
        if (id == null) routeError = "Event not found" else if (id.isNotEmpty()) editingEventId = id
    }

    // Keyed on editingEventId, so changing the id cancels any load in progress and starts a new
    // one.
    LaunchedEffect(editingEventId) {
        val id = editingEventId ?: return@LaunchedEffect
        try {
            importedEvent.value = model.detail(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            routeError = e.message
            // Clearing the id after a failed load keeps the editor closed; the error then shows in
            // the dialog at the bottom.
            editingEventId = null
        }
    }
    // Click handlers run open inside this composition-bound scope, so launched work is cancelled
    // when CalendarApp leaves composition.
    val scope = rememberCoroutineScope()
    // Runs again only when route changes, so delivering the same value twice in a row does nothing
    // the second time.
    LaunchedEffect(route) {
        val value = route ?: return@LaunchedEffect
        showAccounts = false
        showSettings = false
        showWidgetWeatherSettings = false
        showCalendars = false
        showSearch = false
        creating = false
        importing = null
        // Two reserved route values do not name events. One opens the widget weather settings; the
        // other only drops any open event, leaving the main screen showing.
        if (value == "__widget_weather__") {
            editingEventId = null
            importedEvent.value = null
            showWidgetWeatherSettings = true
        } else if (value == "__widget_today__") {
            editingEventId = null
            importedEvent.value = null
        } else {
            open(value)
        }
        consumed()
    }
    LaunchedEffect(subscription) {
        val url = subscription ?: return@LaunchedEffect
        showAccounts = false
        showSettings = false
        showWidgetWeatherSettings = false
        showCalendars = false
        showSearch = false
        creating = false
        editingEventId = null
        importedEvent.value = null
        // A non-null importing value is what shows SubscriptionDialog further down.
        importing = url
        consumed()
    }
    // Checks run in this order so that screens opened from settings take over while showSettings
    // stays true. Closing accounts or widget weather therefore lands back on settings.
    if (showAccounts) {
        AccountsScreen(model) { showAccounts = false }
        return
    }
    if (showWidgetWeatherSettings) {
        WidgetWeatherSettings { showWidgetWeatherSettings = false }
        return
    }
    if (showSettings) {
        CalendarSettings(model,
            { showSettings = false },
            { showAccounts = true },
            { showWidgetWeatherSettings = true })
        return
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                // In year view the pill shows the previous year and steps back to it. In any other
                // view it shows the current year and switches to year view, so in 2030 it reads "‹
                // 2030".
                Pill(
                    if (model.mode == "year") "‹ ${model.date.year - 1}" else "‹ ${model.date.year}",
                    { if (model.mode == "year") model.select(model.date.minusYears(1)) else model.view("year") },
                    Modifier.testTag("year-view")
                )
                Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant, contentColor = MaterialTheme.colorScheme.onSurface) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton({ showSearch = true }, colors = headerColors) { Text("Search") }
                        // Resetting pendingHour to 10 keeps a new event from starting at the hour
                        // last tapped in the day view.
                        TextButton({ pendingHour = 10; creating = true }, colors = headerColors) { Text("+") }
                        Box {
                            TextButton({ menuExpanded = true }, colors = headerColors) { Text("⋮") }
                            DropdownMenu(menuExpanded, { menuExpanded = false }) {
                                // Each key is passed to model.view and compared with model.mode
                                // below. "expanded" shares the month branch, with its expanded
                                // flag set.
                                listOf("month" to "Month", "expanded" to "Month with events", "day" to "Day", "two_day" to "Two days", "agenda" to "Agenda", "year" to "Year").forEach { (key, label) ->
                                    androidx.compose.material3.DropdownMenuItem(
                                        text = { Text(label) },
                                        onClick = {
                                            model.view(key); menuExpanded = false
                                        },
                                    )
                                }
                                DropdownMenuItem(text = { Text("Settings") }, onClick = { menuExpanded = false; showSettings = true })
                            }
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                // The title shows the year number in year view and the localized full month name
                // in every other view.
                Text(if (model.mode == "year") model.date.year.toString() else model.date.month.getDisplayName(TextStyle.FULL, Locale.getDefault()), color = if (model.mode == "year") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                Row {
                    // Step size depends on the view: a year in year view, one day in day view, two
                    // days in two-day view, and a month otherwise. In two-day view the previous
                    // button moves the date back 2 days.
                    TextButton({ if (model.mode == "year") model.select(model.date.minusYears(1)) else if (model.mode in listOf("day", "two_day")) model.select(model.date.minusDays(if (model.mode == "day") 1L else 2L)) else model.select(model.date.minusMonths(1)) }, colors = headerColors) { Text("<") }
                    TextButton({ if (model.mode == "year") model.select(model.date.plusYears(1)) else if (model.mode in listOf("day", "two_day")) model.select(model.date.plusDays(if (model.mode == "day") 1L else 2L)) else model.select(model.date.plusMonths(1)) }, colors = headerColors) { Text(">") }
                }
            }
            if (model.syncState.active) LinearProgressIndicator(Modifier.fillMaxWidth())
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The else branch covers month, expanded and any mode not named here.
                when (model.mode) {
                    "agenda" -> Agenda(model.events) { scope.launch { open(it.id) } }
                    "year" -> YearView(model.date) { model.select(it); model.view("month") }
                    "two_day", "day" -> DayView(
                        model,
                        model.mode == "two_day",
                        { scope.launch { open(it.id) } },
                        { date, hour -> model.select(date); pendingHour = hour; creating = true }
                    )
                    else -> LazyColumn(Modifier.fillMaxSize().testTag("month-content")) {
                        item { MonthView(model.date, model.events, model.mode == "expanded", { model.select(it) }) { scope.launch { open(it.id) } } }
                        item { HorizontalDivider(Modifier.padding(top = 12.dp)); Text(dateLabel(model.date), Modifier.padding(horizontal = 20.dp, vertical = 16.dp), style = MaterialTheme.typography.titleMedium) }
                        // Descending order on booleans puts true first. All-day events come first,
                        // then multi-day ones, then the rest by start time.
                        val dayEvents = model.events.filter { it.on(model.date) }
                            .sortedWith(compareByDescending<EventItem> { it.allDay }.thenByDescending { it.multiDay }.thenBy { it.start })
                        if (dayEvents.isEmpty()) item { Text("No events", Modifier.padding(horizontal = 20.dp)) }
                        for (event in dayEvents) item { EventRow(event) { scope.launch { open(event.id) } } }
                        item { Spacer(Modifier.height(24.dp)) }
                    }
                }
            }
            // Tapping the error text clears it through the model.
            model.error?.let { Text(it, Modifier.padding(horizontal = 20.dp).clickable { model.clearError() }, color = MaterialTheme.colorScheme.error) }
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), Arrangement.SpaceBetween) {
                // Today changes only the selected date; the current view mode stays as it is.
                Pill("Today", { model.select(LocalDate.now()) })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Pill("Calendars", { showCalendars = true }, Modifier.testTag("calendars"))
                }
            }
        }
    }
    // Dialogs and sheets come after the Surface, so they draw over the main layout.
    importing?.let {
        SubscriptionDialog(model, it) { importing = null }
    }
    if (showCalendars) ModalBottomSheet({ showCalendars = false }) { CalendarsSheetContent(model, { showCalendars = false }) }
    if (showSearch) SearchSheet(model, { showSearch = false }) { scope.launch { showSearch = false; open(it) } }
    // The editor opens for a new event or a loaded one, and gets pendingHour as its starting hour.
    // Dismissing it clears all three values, so the load effect has no id to run with.
    if (creating || importedEvent.value != null) EventEditor(model, importedEvent.value, pendingHour, { creating = false; importedEvent.value = null; editingEventId = null })
    // Collects errors from both an unresolved route and a failed detail load.
    routeError?.let {
        AlertDialog(
            onDismissRequest = { routeError = null },
            confirmButton = { TextButton(onClick = { routeError = null }) { Text("OK") } },
            title = { Text("Couldn't open") },
            text = { Text(it) }
        )
    }
}

/**
 * Each helper only reads or writes the value of the state it is passed.
 */
private fun readText(state: MutableState<String>): String = state.value
private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readVisible(state: MutableState<Boolean>): Boolean = state.value
private fun writeVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSelected(state: MutableState<Boolean>): Boolean = state.value
private fun writeSelected(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readChecked(state: MutableState<Boolean>): Boolean = state.value
private fun writeChecked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readQuery(state: MutableState<String>): String = state.value
private fun readEvent(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun readOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writeOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCount(state: MutableIntState): Int = state.intValue
private fun readActive(state: MutableState<Boolean>): Boolean = state.value
private fun writeActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readTitle(state: MutableState<String>): String = state.value

// Tasks are handed to the task app; anything else is selected in place.
internal fun openEvent(model: CalendarModel, context: Context, error: MutableState<String>, editId: MutableState<String>, uuid: String) {
    // Only a matching event flagged as a task is handed off; a uuid with no such event goes
    // straight into editId.
    val event = model.events.firstOrNull { it.uuid == uuid && it.task }
    if (event != null) {
        try {
            context.startActivity(TaskAgenda.open(context, uuid))
        } catch (e: Exception) {
            // Any failure to start the activity, such as no app to handle it, becomes a message in
            // error rather than a crash.
            error.value = "Open Aurora Tasks to view this reminder"
        }
        // Returning even after a failed launch keeps the task's uuid out of editId.
        return
    }
    editId.value = uuid
}

@Composable
private fun ColumnScope.calendarSheetContent(
    model: CalendarModel,
    sheetVisible: MutableState<Boolean>,
) {
    // remember is keyed on the state object, so the same dismiss lambda is reused across
    // recompositions unless sheetVisible changes.
    val onDismiss = remember(sheetVisible) { { writeVisible(sheetVisible, false) } }
    CalendarsSheetContent(model, onDismiss)
}

@Composable
internal fun Weekdays() {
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
internal fun DayNumber(
    date: LocalDate,
    selected: LocalDate,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Compared against LocalDate.now() on each composition, so the highlight moves once a
    // recomposition happens after midnight.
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
                        // Today's highlight outranks the selected one, so a date that is both gets
                        // today's fill and white text.
                        today -> Color(0xFFE25160)
                        isSelected -> MaterialTheme.colorScheme.surfaceVariant
                        else -> Color.Transparent
                    },
                    CircleShape
                )
                .padding(8.dp),
            color = when {
                today -> Color.White
                // Saturday and Sunday are dimmed whatever the locale's first weekday is.
                listOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY).contains(date.dayOfWeek) -> MaterialTheme.colorScheme.onSurfaceVariant
                else -> MaterialTheme.colorScheme.onBackground
            },
            fontSize = 20.sp,
            fontWeight = if (today || isSelected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}


