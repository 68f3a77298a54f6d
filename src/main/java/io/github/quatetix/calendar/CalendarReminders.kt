package io.github.quatetix.calendar

import android.content.Context

object CalendarReminders {
    fun start(context: Context) {}
    fun reconcile(context: Context) {}
    fun maintain(context: Context) {}
}
