/*
 * Wraps a calendar JSON object and reads every field eagerly at construction, so a missing or
 * mistyped key throws JSONException then.
 */
package io.github.quatetix.calendar

import org.json.JSONObject

data class CalendarItem(
    val json: JSONObject,
) {
    val id = json.getString("id")
    val name = json.getString("name")
    val color = json.getString("color")
    val visible = json.getBoolean("visible")
    val writable = json.getBoolean("writable")
    val accountName = json.getString("account_name")
}
