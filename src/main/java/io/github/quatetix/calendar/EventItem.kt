package io.github.quatetix.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject

/** One event or occurrence of the core's snapshot (or a Tasks entry), in the device zone. */
data class EventItem(val json: JSONObject) {
    val uuid: String = json.getString("uuid")
    /** The occurrence id; Tasks entries carry none and go by their uuid. */
    val id: String = json.optional("id") ?: uuid
    val title: String = json.getString("title")
    val calendar: String = json.optString("calendar")
    val start: ZonedDateTime = Instant.ofEpochSecond(json.getLong("start")).atZone(ZoneId.systemDefault())
    val end: ZonedDateTime = Instant.ofEpochSecond(json.getLong("end")).atZone(ZoneId.systemDefault())
    val allDay: Boolean = json.optBoolean("all_day")
    val color: String = json.optString("color")
    val location: String = json.optString("location")
    val writable: Boolean = json.optBoolean("writable")
    val conflict: Boolean = json.optBoolean("conflict")
    val task: Boolean = json.optBoolean("task")
    /** An end at midnight belongs to the day before, so a one-day all-day event is not multi-day. */
    val multiDay: Boolean = lastDay() > start.toLocalDate()

    private fun lastDay(): LocalDate = if (end > start) end.minusNanos(1).toLocalDate() else start.toLocalDate()

    fun on(date: LocalDate): Boolean = date >= start.toLocalDate() && date <= lastDay()
}
