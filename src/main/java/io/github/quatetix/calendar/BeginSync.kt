/*
 * Starts sync operation id in the repository, sending a null account id when no account is given.
 */
package io.github.quatetix.calendar

import kotlin.jvm.internal.Ref

internal suspend fun beginSync(
    engine: SyncEngine,
    id: String,
    account: SyncAccount?,
    entered: Ref.BooleanRef,
) {
    engine.repository.execute(command("sync_begin", "operation" to id, "account" to account?.id))
    // Set only after execute returns, so a failed start is never cancelled.
    entered.element = true
}
