package io.github.quatetix.calendar

/** Widget layout: width class, row count and compact mode. */
data class WidgetLayout(val wide: Boolean, val rows: Int, val compact: Boolean = false)
