/*
 * Polls the status of sync operation id every 500 ms on the IO dispatcher and copies its progress
 * and a readable message into the engine's state.
 */
package io.github.quatetix.calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.pollSync(engine: SyncEngine, id: String) {
    // Ends only when the scope is cancelled or a status call throws.
    while (isActive) {
        delay(500)
        val status = withContext(Dispatchers.IO) { syncStatus(engine, id) }
        val completed = status.getInt("completed")
        // A JSON null total stays null and shows as "?", e.g. 3 completed of unknown total gives
        // "3/? calendars checked".
        val total = if (status.isNull("total")) null else status.getInt("total")
        engine.update {
            // Any phase other than subscriptions or syncing shows the discovery message.
            it.copy(
                message = when (status.getString("phase")) {
                    "subscriptions" -> "$completed/${total ?: "?"} subscriptions checked"
                    "syncing" -> "$completed/${total ?: "?"} calendars checked"
                    else -> "Finding calendars…"
                },
                completed = completed,
                total = total,
            )
        }
    }
}
