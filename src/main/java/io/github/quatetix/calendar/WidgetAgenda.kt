package io.github.quatetix.calendar

import java.time.LocalDate

/** Events for the agenda widgets as of a day, with an optional error message. */
data class WidgetAgenda(
    val today: LocalDate,
    val events: List<EventItem>,
    val error: String = "",
)
