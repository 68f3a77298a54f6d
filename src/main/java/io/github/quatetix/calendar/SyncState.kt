package io.github.quatetix.calendar

import org.json.JSONObject

// Sync state: accounts plus last-sync metadata.
data class SyncState(
    val accounts: List<SyncAccount> = emptyList(),
    val active: Boolean = false,
    val account: String = "",
    val message: String = "Local only · Add a CalDAV account to sync",
    val completed: Int = 0,
    val total: Int? = null,
    val changed: Long = 0,
    val receipts: JSONObject = JSONObject(),
    val subscriptions: Int = 0,
)
