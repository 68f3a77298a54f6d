package io.github.quatetix.calendar

import org.json.JSONArray
import org.json.JSONObject

/** A core request: "command" plus each pair, null as JSON null. */
fun command(name: String, vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().put("command", name).also { json -> pairs.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) } }

fun objects(array: JSONArray): List<JSONObject> = List(array.length(), array::getJSONObject)

@JvmName("objectsOf")
fun JSONArray.objects(): List<JSONObject> = objects(this)

/** The string at key, or null when it is missing or JSON null. */
fun JSONObject.optional(key: String): String? = if (isNull(key)) null else getString(key)
