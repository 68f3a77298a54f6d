package io.github.quatetix.calendar

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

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
private fun openEvent(model: CalendarModel, context: Context, error: MutableState<String>, selectedDate: MutableState<String>, uuid: String) {
    // Only an entry with this uuid that is also flagged as a task goes to the task app; an unknown
    // uuid falls through like a non-task one.
    val event = model.events.firstOrNull { it.uuid == uuid && it.task }
    if (event != null) {
        try {
            context.startActivity(TaskAgenda.open(context, uuid))
        } catch (e: Exception) {
            // Any exception from starting the activity becomes this message rather than a crash.
            error.value = "Open Aurora Tasks to view this reminder"
        }
        // Returning even after a failed launch keeps the task's uuid out of selectedDate.
        return
    }
    // The uuid itself is stored here, not a date read from the event.
    selectedDate.value = uuid
}
