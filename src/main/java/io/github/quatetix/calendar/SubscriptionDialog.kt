/*
 * Builds a dialog for adding a calendar subscription from a display name, a link and a refresh
 * interval, plus a reusable interval picker. SubscriptionDialog keeps the three inputs in saveable
 * state and passes the interval to SubscriptionInterval, which reports picks back through its
 * callback. Saving hands a "subscribe" command built from the inputs to model.mutate. The model's
 * busy flag and error text are read when the dialog draws, to gate the button and show a message.
 */
package io.github.quatetix.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun SubscriptionInterval(minutes: Int, changed: (Int) -> Unit) {
    // The menu's open flag uses plain remember, so it is not saved across configuration changes;
    // the button opens it, and both a pick and a dismiss close it.
    val expanded = remember { mutableStateOf(false) }; Box {
        OutlinedButton(onClick = { expanded.value = true }) {
            // Integer division rounds down any value that is not whole hours: 90 gives "Refresh
            // every 1 hours", 1440 reads "day" and 45 reads "45 minutes".
            Text(
                "Refresh every " + if (minutes < 60) "$minutes minutes" else if (minutes == 1440) "day" else "${minutes / 60} hours"
            )
        }; DropdownMenu(expanded.value, { expanded.value = false }) {
            // Only these six presets can be picked here, though the caller decides which minutes
            // value is shown first.
            listOf(15, 30, 60, 360, 720, 1440).forEach { preset ->
                DropdownMenuItem(
                    {
                        Text(
                            if (preset < 60) "$preset minutes" else if (preset == 1440) "Daily" else "${preset / 60} hours"
                        )
                    }, { changed(preset); expanded.value = false })
            }
        }
    }
}

@Composable
fun SubscriptionDialog(model: CalendarModel, initialLink: String = "", close: () -> Unit) {
    val name = rememberSaveable { mutableStateOf("") }
    // Keying url on initialLink resets the link field when a different initialLink is passed,
    // while name and interval (default 60) keep their values.
    val url = rememberSaveable(initialLink) { mutableStateOf(initialLink) }; val interval = rememberSaveable { mutableIntStateOf(60) }
    // Save stays disabled while either field is blank, whitespace-only included, or while the
    // model reports busy.
    AlertDialog(onDismissRequest = close,
        confirmButton = {
            TextButton(
                {
                    // Save itself never calls close; closing the dialog and calling syncNow are
                    // left to the callback handed to mutate.
                    model.mutate(
                        command(
                            "subscribe", "name" to name.value, "url" to url.value, "minutes" to interval.intValue
                        )
                    ) { close(); model.syncNow() }
                },
                Modifier.testTag(
                    "subscription-save"
                ),
                !name.value.isBlank() && !url.value.isBlank() && !model.busy) {
                Text(
                    "Save"
                )
            }
        }, dismissButton = { TextButton(close) { Text("Cancel") } }, title = {
            Text(
                "Import web calendar"
            )
        }, text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Text("Published HTTPS or webcal calendars are read only. Events stay available offline and refresh automatically.", style = MaterialTheme.typography.bodySmall); OutlinedTextField(
                    name.value,
                    { name.value = it },
                    Modifier
                        .fillMaxWidth()
                        .testTag("subscription-name"),
                    singleLine = true,
                    label = { Text("Display name") })
                // Below the fields, model.error appears in the error color only when it is
                // non-null.
                OutlinedTextField(
                    url.value,
                    { url.value = it },
                    Modifier
                        .fillMaxWidth()
                        .testTag("subscription-url"),
                    singleLine = true,
                    label = { Text("HTTPS or webcal link") }); SubscriptionInterval(
                    interval.intValue
                ) { interval.intValue = it }; model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
}
