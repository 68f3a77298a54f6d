package io.github.quatetix.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONObject

private data class Form(
    val title: String, val calendar: String, val allDay: Boolean, val startDate: String, val startTime: String,
    val endDate: String, val endTime: String, val zone: String, val location: String, val notes: String,
)

/** A new event on model.date at hour, one hour long; else the event as detail gives it (all-day: times from hour). */
private fun form(model: CalendarModel, event: JSONObject?, hour: Int): Form {
    val start = model.date.atTime(hour, 0)
    val end = start.plusHours(1)
    if (event == null) return Form("", "", false, start.toLocalDate().toString(), start.toLocalTime().toString(),
        end.toLocalDate().toString(), end.toLocalTime().toString(), ZoneId.systemDefault().id, "", "")
    val allDay = event.getBoolean("all_day")
    val (from, to) = listOf("start_local", "end_local").map(event::getString)
    return Form(event.getString("title"), event.getString("calendar"), allDay, from.take(10),
        if (allDay) LocalTime.of(hour, 0).toString() else from.drop(11), to.take(10),
        if (allDay) end.toLocalTime().toString() else to.drop(11), event.getString("zone"),
        event.getString("location"), event.getString("notes"))
}

private fun version(o: JSONObject): String = listOf(o.getString("title"), "${o.getString("start_local")} – ${o.getString("end_local")}",
    o.getString("zone"), o.getString("location"), o.getString("notes")).filter { it.isNotBlank() }.joinToString(" · ")

@Composable
fun EventEditor(model: CalendarModel, event: JSONObject?, hour: Int, close: () -> Unit) {
    val initial = remember(event) { form(model, event, hour) }
    var f by remember(event) { mutableStateOf(initial) }
    var asking by remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }
    val writable = event?.optBoolean("writable") ?: true
    val choices = model.calendars.filter { it.writable }
    val calendar = f.calendar.ifEmpty { choices.firstOrNull()?.id.orEmpty() }
    val cancel = { if (f != initial) asking = "discard" else close() }
    fun whole(date: String, time: String) = if (f.allDay) date else "${date}T$time"
    fun save() = model.mutate(command("save_event", "uuid" to event?.getString("uuid"), "revision" to event?.getLong("revision"),
        "calendar" to calendar, "title" to f.title, "all_day" to f.allDay, "start" to whole(f.startDate, f.startTime),
        "end" to whole(f.endDate, f.endTime), "zone" to f.zone, "device_zone" to ZoneId.systemDefault().id,
        "location" to f.location, "notes" to f.notes)) { close() }
    fun resolve(keep: String) = model.mutate(command("resolve_conflict", "uuid" to event?.getString("uuid"), "keep" to keep)) { close() }
    @Composable
    fun field(value: String, change: (String) -> Unit, label: @Composable () -> Unit, modifier: Modifier = Modifier.fillMaxWidth(), supporting: (@Composable () -> Unit)? = null) =
        OutlinedTextField(value, change, modifier, enabled = writable, label = label, supportingText = supporting)
    DisposableEffect(Unit) { onDispose(model::clearError) }
    Dialog(cancel, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(cancel, content = EventEditorLabels.cancelAction)
                    Spacer(Modifier.weight(1f))
                    if (writable) TextButton(::save, enabled = f.title.isNotBlank() && !model.busy, content = EventEditorLabels.saveAction)
                }
                model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (event?.optBoolean("conflict") == true) {
                    Text("Sync conflict", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
                    Text("Yours: ${version(event)}")
                    Text("Server: ${event.optJSONObject("server")?.let(::version) ?: "deleted on the server"}")
                    Row {
                        TextButton({ resolve("mine") }, enabled = !model.busy, content = EventEditorLabels.keepMineAction)
                        TextButton({ resolve("server") }, enabled = !model.busy, content = EventEditorLabels.useServerAction)
                    }
                }
                field(f.title, { f = f.copy(title = it) }, EventEditorLabels.titleLabel)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Calendar", Modifier.weight(1f))
                    Box {
                        TextButton({ picking = true }, enabled = writable) { Text(model.calendars.firstOrNull { it.id == calendar }?.name ?: calendar) }
                        DropdownMenu(picking, { picking = false }) {
                            choices.forEach { c -> DropdownMenuItem({ Text(c.name) }, { f = f.copy(calendar = c.id); picking = false }) }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("All day", Modifier.weight(1f))
                    Switch(f.allDay, { f = f.copy(allDay = it) }, enabled = writable)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    field(f.startDate, { f = f.copy(startDate = it) }, { Text("Start date") }, Modifier.weight(1f))
                    if (!f.allDay) field(f.startTime, { f = f.copy(startTime = it) }, { Text("Start time") }, Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    field(f.endDate, { f = f.copy(endDate = it) }, { Text("End date") }, Modifier.weight(1f))
                    if (!f.allDay) field(f.endTime, { f = f.copy(endTime = it) }, { Text("End time") }, Modifier.weight(1f))
                }
                field(f.zone, { f = f.copy(zone = it) }, EventEditorLabels.timezoneLabel, supporting = EventEditorLabels.timezoneHint)
                field(f.location, { f = f.copy(location = it) }, EventEditorLabels.locationLabel)
                field(f.notes, { f = f.copy(notes = it) }, EventEditorLabels.notesLabel)
                if (event != null && writable) TextButton({ asking = "delete" }, enabled = !model.busy, content = EventEditorLabels.deleteEventAction)
            }
        }
    }
    if (asking == "delete") AlertDialog({ asking = null }, {
        TextButton({
            asking = null
            model.mutate(command("delete_event", "uuid" to event?.getString("uuid"), "revision" to event?.getLong("revision"))) { close() }
        }, content = EventEditorLabels.deleteAction)
    }, dismissButton = { TextButton({ asking = null }, content = EventEditorLabels.cancelDeleteAction) }, title = EventEditorLabels.deleteEventTitle)
    if (asking == "discard") AlertDialog({ asking = null }, { TextButton(close, content = EventEditorLabels.discardAction) },
        dismissButton = { TextButton({ asking = null }, content = EventEditorLabels.keepEditingAction) }, title = EventEditorLabels.discardChangesTitle)
}
