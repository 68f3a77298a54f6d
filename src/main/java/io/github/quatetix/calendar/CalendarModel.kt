/*
 * A view model that holds the calendar screen's state as Compose state: the selected date, the
 * view mode, loaded calendars and events, subscriptions, counters and the sync state. Reads go
 * through refresh, which cancels any earlier load, queries the repository on the IO dispatcher for
 * a padded month window and merges in task entries. Writes go through mutate, which runs one
 * request at a time, then reloads, reconciles reminders, updates the widget and schedules a
 * debounced sync. The engine's state flow is collected for the model's lifetime; each emission
 * reconciles scheduling and, when no sync is active, reloads.
 */
package io.github.quatetix.calendar

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CalendarModel @JvmOverloads constructor(
    application: Application,
    private val saved: SavedStateHandle,
    internal val engine: SyncEngine = SyncEngine.get(application),
) : AndroidViewModel(application) {
    internal val repository = CalendarRepository(application)
    /**
     * Keeps the last chosen view mode beyond the saved-state handle, so a fresh start opens in the
     * same view.
     */
    private val viewPreferences = application.getSharedPreferences("calendar-view-${application.filesDir.name}", Context.MODE_PRIVATE)
    private val supportedViews = setOf("month", "expanded", "day", "two_day", "agenda", "year")
    /**
     * A saved date string that fails to parse falls back to today instead of throwing.
     */
    var date by mutableStateOf(saved.get<String>("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now())
        private set
    /**
     * A saved-state mode wins over the stored preference; an unknown value from either source
     * falls back to "month".
     */
    var mode by mutableStateOf(
        (saved.get<String>("mode") ?: viewPreferences.getString("mode", "month")).takeIf { it in supportedViews } ?: "month",
    )
        private set
    var expanded by mutableStateOf(saved.get<Boolean>("expanded") ?: false)
    var calendars by mutableStateOf(emptyList<CalendarItem>())
        private set
    var events by mutableStateOf(emptyList<EventItem>())
        private set
    var subscriptions by mutableStateOf(emptyList<JSONObject>())
        private set
    var tasksStatus by mutableStateOf("")
        private set
    var reminders by mutableStateOf(false)
        private set
    var pending by mutableStateOf(0)
        private set
    var conflicts by mutableStateOf(0)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var accountBusy by mutableStateOf(false)
        private set
    var syncState by mutableStateOf(SyncState())
        private set
    /**
     * These jobs are kept so that a new refresh, change sync or connect can cancel the earlier
     * one.
     */
    private var refreshJob: Job? = null
    private var changeJob: Job? = null
    private var connectJob: Job? = null

    init {
        // Runs until viewModelScope is cancelled.
        viewModelScope.launch {
            engine.state.collect { state ->
                syncState = state
                SyncScheduler.reconcile(application, state.accounts, state.subscriptions)
                // Reloading only when no sync is active shows the data a finished sync wrote.
                if (!state.active) refresh()
            }
        }
        // Any failure while reloading accounts is swallowed by runCatching.
        viewModelScope.launch { runCatching { engine.reloadAccounts() } }
        refresh()
    }
    /**
     * Stored as an ISO string, the format the date initializer parses back.
     */
    fun select(value: LocalDate) { date = value; saved["date"] = value.toString(); refresh() }
    fun view(value: String) {
        // Unsupported values are ignored without reporting an error.
        if (value !in supportedViews) return
        mode = value
        saved["mode"] = value
        viewPreferences.edit().putString("mode", value).apply()
        refresh()
    }
    fun refresh() {
        // Cancelling first stops a slower, older load from overwriting results for a newer date or
        // mode.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            try {
                // The selected month padded by a week on each side.
                val start = date.withDayOfMonth(1).minusDays(7)
                // For a 31-day month the window is 45 days. Both bounds are sent as epoch seconds
                // at local midnight in the system zone.
                val end = date.withDayOfMonth(1).plusMonths(1).plusDays(7)
                val snapshot = withContext(Dispatchers.IO) {
                    repository.execute(command("snapshot", "from" to start.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), "to" to end.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), "zone" to ZoneId.systemDefault().id))
                }
                calendars = objects(snapshot.getJSONArray("calendars")).map(::CalendarItem)
                events = objects(snapshot.getJSONArray("events")).map(::EventItem)
                // Only the first visible calendar of kind "tasks" is used, and its color is passed
                // on for the task entries.
                val tasksCalendar = calendars.firstOrNull { it.json.optString("kind") == "tasks" && it.visible }
                val tasks = withContext(Dispatchers.IO) {
                    if (tasksCalendar == null) TaskAgenda.Result(emptyList(), "")
                    else TaskAgenda.read(getApplication(), start.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), end.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), tasksCalendar.color)
                }
                // Sorting by start interleaves task entries with calendar events.
                events = (events + tasks.events).sortedBy(EventItem::start)
                tasksStatus = tasks.message
                subscriptions = withContext(Dispatchers.IO) { objects(repository.execute(command("subscriptions")).getJSONArray("subscriptions")) }
                reminders = snapshot.getBoolean("reminders")
                pending = snapshot.getInt("pending")
                conflicts = snapshot.getInt("conflicts")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) { this@CalendarModel.error = error.message }
        }
    }
    fun clearError() { error = null }
    /** The uuid the editor opens for an event's (occurrence) id, asking the core when it is not loaded; null when
     *  unknown. A Tasks entry is handed to the Tasks app instead ("" = nothing to open; a failure shows as the error). */
    fun resolveRoute(context: Context, target: String): String? {
        // Matches either the occurrence id or the event uuid.
        val event = events.firstOrNull { it.id == target || it.uuid == target }
        if (event?.task == true) {
            // openEventSelection writes a failure message into this state, which is then copied to
            // error.
            val failed = mutableStateOf("")
            openEventSelection(event, this, context, failed, mutableStateOf(""))
            if (failed.value.isNotEmpty()) error = failed.value
            return ""
        }
        // A CalendarFailure from the lookup yields null, while other exceptions propagate. This
        // call runs on the caller's thread.
        return event?.uuid ?: try { repository.execute(command("detail", "uuid" to target)).getString("uuid") } catch (_: CalendarFailure) { null }
    }
    fun mutate(request: JSONObject, done: (JSONObject) -> Unit = {}) {
        // A call made while another mutation is running is dropped, not queued.
        if (busy) return
        busy = true; clearError()
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { repository.execute(request) }
                // refresh only launches its job, so done receives the result before the reload
                // finishes.
                refresh(); CalendarReminders.reconcile(getApplication()); UpcomingWidget.updateAll(getApplication()); done(result)
                changeJob?.cancel()
                // Each mutation cancels the pending change sync, so a burst of edits leads to one
                // sync 1.2 seconds after the last of them.
                changeJob = viewModelScope.launch { delay(1_200); engine.synchronise(SyncReason.Change) }
                // The completion cause is null only when the sync finished normally, so a
                // cancelled sync skips this update.
                changeJob?.invokeOnCompletion { if (it == null) { UpcomingWidget.updateAll(getApplication()); CalendarReminders.reconcile(getApplication()) } }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) { this@CalendarModel.error = error.message } finally { busy = false }
        }
    }
    suspend fun detail(uuid: String) = withContext(Dispatchers.IO) { repository.execute(command("detail", "uuid" to uuid)) }
    suspend fun search(query: String) = withContext(Dispatchers.IO) { objects(repository.execute(command("search", "query" to query)).getJSONArray("events")) }
    fun syncNow() {
        // The sync is awaited first, so reminders, the widget and the reload all see its result.
        viewModelScope.launch { engine.synchronise(SyncReason.Manual); CalendarReminders.reconcile(getApplication()); UpcomingWidget.updateAll(getApplication()); refresh() }
    }
    fun foreground() {
        viewModelScope.launch { engine.synchronise(SyncReason.Foreground); CalendarReminders.reconcile(getApplication()); UpcomingWidget.updateAll(getApplication()); refresh() }
    }
    fun cancelSync() = engine.cancel()
    /**
     * Stops both the connect coroutine and whatever the engine is running.
     */
    fun cancelConnect() { connectJob?.cancel(); engine.cancel() }
    fun connectAccount(name: String, email: String, endpoint: String, username: String, password: String, done: () -> Unit) {
        if (accountBusy) return
        accountBusy = true; clearError()
        connectJob = viewModelScope.launch {
            // done and the follow-up sync run only after connect returns without throwing. The
            // password is passed as UTF-8 bytes.
            try { engine.connect(name, email, endpoint, username, password.toByteArray()); done(); syncNow() } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) { this@CalendarModel.error = error.message } finally { accountBusy = false }
        }
    }
    fun configureAccount(account: SyncAccount, enabled: Boolean, automatic: Boolean) {
        viewModelScope.launch {
            // Failures appear through error, as in the other launchers.
            try { engine.configure(account, enabled, automatic) } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) { this@CalendarModel.error = error.message }
        }
    }
}
