/*
 * Forwards the chosen event's uuid to openEvent, passing failedRoute as its error state together
 * with the model, context and editId.
 */
package io.github.quatetix.calendar

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun openEventSelection(
    event: EventItem,
    model: CalendarModel,
    context: Context,
    failedRoute: MutableState<String>,
    editId: MutableState<String>,
) {
    openEvent(
        uuid = event.uuid,
        model = model,
        context = context,
        error = failedRoute,
        editId = editId,
    )
}
