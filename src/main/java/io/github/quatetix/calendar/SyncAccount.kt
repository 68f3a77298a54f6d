/*
 * Wraps an account JSON object and reads its fields when constructed, so a missing required key
 * makes construction throw.
 */
package io.github.quatetix.calendar

import org.json.JSONObject

data class SyncAccount(val json: JSONObject) {
    val id: String = json.getString("id")
    val credential: String = json.getString("credential_id")
    val name: String = json.getString("name")
    val email: String = json.getString("email")
    /**
     * The only field that may be absent; a null from optional becomes an empty string.
     */
    val endpoint: String = json.optional("endpoint").orEmpty()
    val username: String = json.getString("username")
    val revision: Long = json.getLong("revision")
    val enabled: Boolean = json.getBoolean("enabled")
    /**
     * Read from the background key.
     */
    val automatic: Boolean = json.getBoolean("background")
}
