/*
 * Runs calendar synchronisation by sending JSON commands to a repository, reading stored
 * passwords, and saving a receipt file that records the last attempt for each account. A mutex
 * lets only one connect, configure or sync run at a time. A synchronise call that finds the mutex
 * busy does not wait; it can flag a rerun instead. Each network request goes through network(),
 * which opens a repository sync connection, polls status, then always releases the connection and
 * clears the active flag. All progress is published through one StateFlow, and every step replaces
 * its value with an updated copy.
 */
package io.github.quatetix.calendar

import android.app.Application
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The trust supplier is called again for every network request, so each request gets whatever
 * bytes it returns at that moment.
 */
class SyncEngine(
    private val application: Application,
    internal val trust: () -> ByteArray = { AndroidTrust.roots() },
) {
    internal val repository = CalendarRepository(application)
    private val credentials = Credentials(File(application.filesDir, "credentials"))
    private val mutex = Mutex()
    // AtomicFile writes to a separate file and only replaces the receipts on finishWrite, so a
    // failed write leaves the previous receipts readable.
    private val receiptFile = AtomicFile(File(application.filesDir, "calendar/sync-receipts.json"))
    // Holds the id of the network request in flight, or null when there is none. It is volatile
    // because cancel() reads it without taking the mutex.
    @Volatile private var operation: String? = null
    // Set by synchronise calls that lost the race for the mutex. The running loop reads it to
    // decide whether to make another pass.
    @Volatile private var rerun = false
    // Receipts are read from disk synchronously while the engine is being constructed.
    private val mutable = MutableStateFlow(
        SyncState(receipts = loadReceipts())
    )
    val state: StateFlow<SyncState> = mutable

    companion object {
        /**
         * Engines are keyed by the files directory path, so repeated get calls with the same
         * Application share one engine. The map itself is only touched inside the synchronized
         * get.
         */
        private val engines = mutableMapOf<String, SyncEngine>()
        @Synchronized fun get(application: Application) = engines.getOrPut(application.filesDir.absolutePath) { SyncEngine(application) }
    }

    // Any failure, such as a missing file or malformed JSON, yields an empty receipt object
    // instead of an error.
    private fun loadReceipts() = try {
        receiptFile.openRead().use { JSONObject(it.bufferedReader().readText()) }
    } catch (_: Exception) { JSONObject() }

    internal fun update(change: (SyncState) -> SyncState) { mutable.value = change(mutable.value) }

    // The message changes to "Ready to sync" only when it starts with "Local only" and there is at
    // least one account or subscription. For example, "Local only" with two subscriptions and no
    // accounts becomes "Ready to sync". With no accounts and no subscriptions, the message stays
    // as it is.
    suspend fun reloadAccounts() {
        val accounts = withContext(Dispatchers.IO) {
            objects(repository.execute(command("accounts")).getJSONArray("accounts")).map(::SyncAccount)
        }
        val subscriptions = withContext(Dispatchers.IO) {
            repository.execute(command("subscriptions")).getJSONArray("subscriptions").length()
        }
        update { current -> current.copy(
            accounts = accounts,
            message = if (accounts.isEmpty() && subscriptions <= 0 || !current.message.startsWith("Local only")) current.message else "Ready to sync",
            subscriptions = subscriptions
        ) }
    }

    // Does nothing when no request is in flight. It runs outside the mutex, so it can stop a sync
    // that currently holds the lock. Repository errors are swallowed.
    fun cancel() {
        val id = operation ?: return
        runCatching { repository.execute(command("sync_cancel", "operation" to id)) }
    }

    // Copies the receipts through a JSON string round trip, so the object held in the current
    // state is never modified in place.
    private fun receipt(account: SyncAccount, result: JSONObject?, failure: Exception?) {
        val next = JSONObject(mutable.value.receipts.toString())
        val previous = next.optJSONObject(account.id)
        // A failure keeps the previous success time, or 0 if the account has no earlier receipt. A
        // success stores the current time.
        val success = if (failure == null) System.currentTimeMillis() else previous?.optLong("success") ?: 0L
        next.put(account.id, JSONObject()
            .put("attempt", System.currentTimeMillis())
            .put("success", success)
            .put("error", failure?.message.orEmpty())
            .put("kind", (failure as? CalendarFailure)?.kind ?: if (failure != null) "credentials" else "")
            .put("pending", result?.optInt("pending") ?: previous?.optInt("pending") ?: 0)
            .put("conflicts", result?.optInt("conflicts") ?: previous?.optInt("conflicts") ?: 0))
        // If the write fails, error() throws IllegalStateException and the published state is left
        // unchanged.
        val stream = receiptFile.startWrite()
        try { stream.write(next.toString().toByteArray()); receiptFile.finishWrite(stream) }
        catch (_: Exception) { receiptFile.failWrite(stream); error("Sync finished but its status could not be saved") }
        update { current -> current.copy(receipts = next, changed = current.changed + 1) }
    }

    private suspend fun network(
        account: SyncAccount?,
        request: (String) -> JSONObject,
        password: ByteArray,
        label: String = account?.name ?: "Connecting account"
    ): JSONObject = coroutineScope {
        // This one id ties together the connection, status polling, the request itself and
        // cancel().
        val id = UUID.randomUUID().toString()
        var connected = false
        var work: Deferred<JSONObject>? = null
        var pulse: Job? = null
        var failure: Throwable? = null
        var response: JSONObject? = null
        try {
            // Opening the connection cannot be cancelled partway. That keeps the connected flag
            // accurate, so release happens exactly when a connection was opened.
            withContext(NonCancellable + Dispatchers.IO) {
                repository.beginSyncConnection(id, account?.id)
                connected = true
            }
            // If cancellation arrived while connecting, this throws now, and the cleanup below
            // still releases the connection.
            ensureActive()
            operation = id
            // Uses positional copy arguments: the accounts, active set to true, the label,
            // "Connecting…", and two more values. It therefore depends on the parameter order of
            // SyncState.
            update { it.copy(it.accounts, true, label, "Connecting…", 0, null) }
            // Shows the core's sync_status every 500 ms until it throws; it is a child of this scope and would
            // keep the scope open, so it is cancelled before returning.
            pulse = launch { runCatching { pollSync(this@SyncEngine, id) } }
            // The request runs on the IO dispatcher with the password and the current trust bytes.
            val deferred = async(Dispatchers.IO) { repository.execute(request(id), password, trust()) }
            work = deferred
            response = deferred.await()
        } catch (error: Throwable) {
            failure = error
        }
        // Walks the cause chain to the first exception that is not a CancellationException. The
        // run counts as cancelled if there is none, or if it is a CalendarFailure of kind
        // "cancelled". For example, a CancellationException caused by a "network" CalendarFailure
        // is not treated as cancelled, so the message is kept.
        val cancelled = failure != null && generateSequence(failure) { it.cause }.firstOrNull { it !is CancellationException }.let { it == null || (it as? CalendarFailure)?.kind == "cancelled" }
        pulse?.cancel()
        // Cleanup runs even if this coroutine was cancelled.
        withContext(NonCancellable) { // a failed call cancels this scope; resuming in it would skip the reset below
        withContext(NonCancellable + Dispatchers.IO) {
            // Stops the request if it is still running after a failure. For a completed request
            // this does nothing.
            work?.cancel()
            if (connected) repository.releaseSyncConnection(id)
        }
        operation = null
        update { it.copy(active = false, changed = it.changed + 1, message = if (cancelled) "Sync cancelled · Cached events kept" else it.message) }
        }
        // Rethrows the original error, so callers can still check the CalendarFailure kind.
        failure?.let { throw it }
        // When no failure was recorded, await returned normally, so response is set.
        response!!
    }

    // The password array is zeroed in finally whether connecting succeeds or not, so callers must
    // not reuse it. The account is created with the endpoint returned by the probe, not the one
    // typed in. The password is stored before the account is enabled.
    suspend fun connect(name: String, email: String, endpoint: String, username: String, password: ByteArray) = mutex.withLock {
        try {
            val probe = network(null, { id -> command("probe", "operation" to id, "endpoint" to endpoint, "username" to username) }, password)
            val created = withContext(Dispatchers.IO) {
                repository.execute(command("prepare_account", "name" to name, "email" to email, "endpoint" to probe.getString("endpoint"), "username" to username))
            }
            withContext(Dispatchers.IO) { credentials.store(created.getString("credential_id"), password) }
            withContext(Dispatchers.IO) {
                // Looks up the new account again to keep its current background flag. first()
                // throws if the id is missing.
                val current = objects(repository.execute(command("accounts")).getJSONArray("accounts")).first { it.getString("id") == created.getString("id") }
                repository.execute(command("configure_account", "account" to created.getString("id"), "revision" to created.getLong("revision"), "enabled" to true, "background" to current.getBoolean("background")))
            }
            reloadAccounts()
            update { it.copy(message = "Account connected · Ready to sync") }
        } finally { password.fill(0) }
    }

    // Cancelling before taking the lock makes a running sync stop and release the mutex. Without
    // it, withLock would wait for the whole sync to finish.
    suspend fun configure(account: SyncAccount, enabled: Boolean, automatic: Boolean) {
        if (!enabled) cancel()
        mutex.withLock {
            withContext(Dispatchers.IO) {
                repository.execute(command("configure_account", "account" to account.id, "revision" to account.revision, "enabled" to enabled, "background" to automatic))
            }
            reloadAccounts()
        }
    }

    // Returns true when a subscription failed, an account failed with a kind from the list checked
    // below, or the whole run failed. Returns false when it is busy, when it is cancelled, or when
    // problems were only of other kinds, such as authentication.
    suspend fun synchronise(reason: SyncReason): Boolean {
        if (!mutex.tryLock()) {
            if (reason == SyncReason.Manual || reason == SyncReason.Change) rerun = true
            return false
        }
        return try {
            var failed = false
            var repetitions = 0
            // Requests that arrive during a run cause further passes, at most three in total.
            do {
                // Cleared at the start of each pass, so only requests that arrive during this pass
                // cause another one.
                rerun = false
                reloadAccounts()
                var subscriptionFailed = false
                if (mutable.value.subscriptions > 0) {
                    try {
                        // Subscriptions need no password, so an empty array is sent. Only a manual
                        // sync forces a refresh.
                        val result = network(null, { id -> command("refresh_subscriptions", "operation" to id, "force" to (reason == SyncReason.Manual)) }, ByteArray(0), "Subscribed calendars")
                        val count = result.getInt("failed")
                        subscriptionFailed = count > 0
                        failed = failed || count > 0
                        update { current -> current.copy(message = if (count > 0) "$count subscriptions failed · Cached events kept" else "${result.getInt("checked")} subscriptions checked") }
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (error: java.lang.Exception) {
                        // Stop while subscriptions refresh ends the whole run, as it does during an account.
                        if ((error as? CalendarFailure)?.kind == "cancelled") { rerun = false; return false }
                        update { current -> current.copy(message = "Subscription refresh failed · " + error.message) }
                        subscriptionFailed = true
                        failed = true
                    }
                }
                // A manual sync includes every enabled account. Other reasons include only enabled
                // accounts marked automatic.
                for (account in mutable.value.accounts.filter { it.enabled && (reason == SyncReason.Manual || it.automatic) }) {
                    val previous = mutable.value.receipts.optJSONObject(account.id)?.optString("kind").orEmpty()
                    // An account whose last attempt failed on authentication or credentials is
                    // skipped unless the sync is manual.
                    if (reason != SyncReason.Manual && previous in listOf("authentication", "credentials")) continue
                    var password: ByteArray? = null
                    try {
                        try {
                            password = withContext(Dispatchers.IO) { credentials.lookup(account.credential) }
                            val result = network(account, { id -> command("sync", "operation" to id, "account" to account.id) }, password)
                            // If saving the receipt throws, the catch below records that error as
                            // the account's receipt instead.
                            withContext(Dispatchers.IO) { receipt(account, result, null) }
                            update { current -> current.copy(account = account.name, message = if (result.getInt("conflicts") > 0) "Synced · ${result.getInt("conflicts")} conflicts need review" else if (result.getInt("pending") > 0) "${result.getInt("pending")} changes still pending" else "Synced ${result.getInt("calendars")} calendars") }
                        } catch (cancellation: CancellationException) { throw cancellation }
                        catch (error: java.lang.Exception) {
                            withContext(Dispatchers.IO) { receipt(account, null, error) }
                            val kind = (error as? CalendarFailure)?.kind
                            // Only these kinds make the run report failure. An authentication
                            // error updates the message and receipt but leaves failed unchanged.
                            failed = failed || kind in listOf("network", "offline", "database", "storage_busy")
                            update { current -> current.copy(account = account.name, message = if (kind == "cancelled") "Sync cancelled · Cached events kept" else "Sync failed · " + error.message) }
                            if (kind == "cancelled") {
                                rerun = false
                                return false
                            }
                        }
                    } finally { password?.fill(0) }
                }
                // Adds a closing note about failed subscriptions, unless a later account message
                // already says that cached events were kept.
                if (subscriptionFailed && !mutable.value.message.endsWith("Cached events kept")) update { it.copy(message = "Some subscriptions failed · Cached events kept") }
                // The repetition count reaches 1, 2 and then 3, so the loop makes at most three
                // passes even if rerun stays set.
                repetitions++
            } while (rerun && repetitions < 3)
            failed
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: java.lang.Exception) {
            // Reached by errors outside the per-account handling, such as a failure in
            // reloadAccounts or a second failed receipt write. It reports the run as failed.
            update { current -> current.copy(message = "Sync unavailable · " + (error.message ?: "Check account storage"), changed = current.changed + 1) }
            true
        } finally { mutex.unlock() }
    }
}
