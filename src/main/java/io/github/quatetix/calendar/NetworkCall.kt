/*
 * Sends the request built from id through the repository with the password and current trust,
 * turning a cancelled failure into coroutine cancellation.
 */
package io.github.quatetix.calendar

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal suspend fun networkCall(
    engine: SyncEngine,
    request: (String) -> JSONObject,
    id: String,
    password: ByteArray?,
): JSONObject =
    try {
        engine.repository.network(
            request(id),
            password,
            engine.trust(),
        )
    } catch (error: Exception) {
        // Throws the coroutine's own cancellation first when the job was cancelled while the call
        // was running.
        coroutineContext.ensureActive()
        // A cancelled repository failure becomes a CancellationException, so callers treat it as
        // cancellation and not as an error.
        if ((error as? CalendarFailure)?.kind == "cancelled") throw CancellationException("Sync cancelled")
        throw error
    }
