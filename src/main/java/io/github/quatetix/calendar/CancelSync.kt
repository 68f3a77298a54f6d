/*
 * Cancels a started sync operation, then waits for its worker to finish.
 */
package io.github.quatetix.calendar

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import org.json.JSONObject

internal suspend fun cancelSync(
    entered: Ref.BooleanRef,
    worker: Ref.ObjectRef<Deferred<JSONObject>?>,
    engine: SyncEngine,
    id: String,
) {
    // Sends the cancel command only if beginSync completed, and ignores its failure.
    if (entered.element) {
        runCatching { engine.repository.execute(command("sync_cancel", "operation" to id)) }
    }
    // Joins even when cancelling failed.
    worker.element?.join()
}
