package io.github.quatetix.calendar

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun EventEditor(model: CalendarModel, event: JSONObject?, hour: Int, close: () -> Unit) {
    AlertDialog(close, { TextButton(close, content = `ComposableSingletons$EventEditorKt`.`lambda$-1678668519`) }, title = `ComposableSingletons$EventEditorKt`.`lambda$1725042634`)
}
