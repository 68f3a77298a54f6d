/*
 * Reads the repository's status JSON for sync operation id.
 */
package io.github.quatetix.calendar

import org.json.JSONObject

internal suspend fun syncStatus(engine: SyncEngine, id: String): JSONObject =
    engine.repository.execute(command("sync_status", "operation" to id))
