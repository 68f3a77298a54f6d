// Stand-in for the native calendar core's storage: the store model kept in one JSON file, and the sync operations.
package io.github.quatetix.stubs.core

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.reflect.KProperty
import org.json.JSONArray
import org.json.JSONObject

class CoreError(val kind: String, message: String) : Exception(message)

/** A record is a live view of its JSON object; each property is the key of its name. */
open class Record(val json: JSONObject = JSONObject())

@Suppress("UNCHECKED_CAST")
class Field<T>(private val default: T) {
    operator fun getValue(record: Record, property: KProperty<*>): T {
        val value = record.json.opt(property.name)
        return when {
            value == null || value == JSONObject.NULL -> default
            default is Long -> (value as Number).toLong() as T
            default is Int -> (value as Number).toInt() as T
            else -> value as T
        }
    }
    operator fun setValue(record: Record, property: KProperty<*>, value: T) { record.json.put(property.name, value ?: JSONObject.NULL) }
}

fun <T> field(default: T) = Field(default)

/** The string at key, or null when it is missing or JSON null (Android's optString would give "null"). */
fun JSONObject.optional(key: String): String? = if (isNull(key)) null else getString(key)

/** kind: local, caldav (account = account id, href = collection URL), subscription (id = subscription id) or tasks. */
class Calendar(json: JSONObject = JSONObject()) : Record(json) {
    var id by field(""); var name by field(""); var color by field("#1765BF"); var visible by field(true)
    var writable by field(true); var accountName by field(""); var kind by field("local")
    var account by field<String?>(null); var href by field(""); var ctag by field("")
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("color", color).put("visible", visible)
        .put("writable", writable).put("account_name", accountName).put("kind", kind)
}

/**
 * zone: IANA id, "UTC" or "Floating". startLocal/endLocal: "YYYY-MM-DDTHH:MM", or "YYYY-MM-DD" when allDay (endLocal is
 * then the last day, inclusive: iCalendar DTEND is endLocal + 1 day). deleted marks a CalDAV tombstone still to be sent;
 * server is the server's copy while conflict is set (null there means the server deleted it).
 */
class Event(json: JSONObject = JSONObject()) : Record(json) {
    var uuid by field(""); var calendar by field(""); var title by field(""); var zone by field("Floating")
    var startLocal by field(""); var endLocal by field(""); var allDay by field(false)
    var location by field(""); var notes by field(""); var rrule by field("")
    var revision by field(1L); var etag by field(""); var href by field("")
    var dirty by field(false); var deleted by field(false); var conflict by field(false)
    var alarms: List<Int>
        get() = json.optJSONArray("alarms")?.let { a -> List(a.length(), a::getInt) }.orEmpty()
        set(value) { json.put("alarms", JSONArray(value)) }
    var server: Event?
        get() = json.optJSONObject("server")?.let(::Event)
        set(value) { json.put("server", value?.json ?: JSONObject.NULL) }

    fun zoneIn(request: ZoneId): ZoneId = if (zone == "Floating") request else ZoneId.of(zone)
    fun localStart(): LocalDateTime = local(startLocal)
    /** Exclusive end as a local date-time. */
    fun localEnd(): LocalDateTime = if (allDay) LocalDate.parse(endLocal).plusDays(1).atStartOfDay() else local(endLocal)
    fun start(request: ZoneId): ZonedDateTime = localStart().atZone(zoneIn(request))
    fun end(request: ZoneId): ZonedDateTime = localEnd().atZone(zoneIn(request))
}

fun local(text: String): LocalDateTime = if (text.length <= 10) LocalDate.parse(text).atStartOfDay() else LocalDateTime.parse(text)

class Account(json: JSONObject = JSONObject()) : Record(json) {
    var id by field(""); var credentialId by field(""); var name by field(""); var email by field("")
    var endpoint by field(""); var username by field(""); var revision by field(1L)
    var enabled by field(false); var background by field(true)
    fun toJson(): JSONObject = JSONObject().put("id", id).put("credential_id", credentialId).put("name", name).put("email", email)
        .put("endpoint", endpoint).put("username", username).put("revision", revision).put("enabled", enabled).put("background", background)
}

/** Its calendar has the same id. lastChecked: epoch seconds, 0 = never. */
class Subscription(json: JSONObject = JSONObject()) : Record(json) {
    var id by field(""); var name by field(""); var url by field(""); var minutes by field(60)
    var lastChecked by field(0L); var error by field("")
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("url", url).put("minutes", minutes)
        .put("last_checked", lastChecked).put("error", error)
}

class Store(json: JSONObject) {
    val calendars = records(json, "calendars", ::Calendar)
    val events = records(json, "events", ::Event)
    val accounts = records(json, "accounts", ::Account)
    val subscriptions = records(json, "subscriptions", ::Subscription)

    fun calendar(id: String) = calendars.firstOrNull { it.id == id } ?: throw CoreError("not_found", "Calendar not found")
    fun event(uuid: String) = events.firstOrNull { it.uuid == uuid && !it.deleted } ?: throw CoreError("not_found", "Event not found")
    fun account(id: String) = accounts.firstOrNull { it.id == id } ?: throw CoreError("not_found", "Account not found")

    fun toJson(): JSONObject = JSONObject().put("calendars", JSONArray(calendars.map { it.json }))
        .put("events", JSONArray(events.map { it.json })).put("accounts", JSONArray(accounts.map { it.json }))
        .put("subscriptions", JSONArray(subscriptions.map { it.json }))

    private fun <T : Record> records(json: JSONObject, key: String, make: (JSONObject) -> T): MutableList<T> =
        json.optJSONArray(key)?.let { a -> MutableList(a.length()) { make(a.getJSONObject(it)) } } ?: mutableListOf()

    companion object {
        private val locks = ConcurrentHashMap<String, Any>()

        /** Reads the store at path under its lock; nothing is written. */
        fun <T> read(path: String, block: (Store) -> T): T = locked(path) { block(load(it)) }

        /** Runs block on the store at path under its lock and saves it unless block throws. */
        fun <T> write(path: String, block: (Store) -> T): T = locked(path) { file ->
            val store = load(file)
            block(store).also { save(file, store) }
        }

        private fun <T> locked(path: String, block: (File) -> T): T {
            val file = File(path).absoluteFile
            return synchronized(locks.computeIfAbsent(file.path) { Any() }) { block(file) }
        }

        private fun load(file: File): Store {
            if (!file.exists()) return Store(JSONObject()).apply {
                calendars += Calendar().apply { id = "scheduled-reminders"; name = "Tasks"; writable = false; accountName = "Aurora Tasks"; kind = "tasks"; color = "#7B5EA7" }
                calendars += Calendar().apply { id = "local"; name = "Personal"; accountName = "This device" }
            }
            return try { Store(JSONObject(file.readText())) } catch (error: Exception) { throw CoreError("database", "Calendar storage is unreadable: ${error.message}") }
        }

        private fun save(file: File, store: Store) {
            file.parentFile?.mkdirs()
            val temp = File(file.path + ".tmp")
            temp.writeText(store.toJson().toString())
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }
}

/** A begun sync operation; network code updates its progress and calls check() between steps. */
class Operation(val id: String, val account: String?) {
    @Volatile var completed = 0
    @Volatile var total: Int? = null
    @Volatile var phase = "discovering"
    @Volatile var cancelled = false
    fun check() { if (cancelled) throw CoreError("cancelled", "Sync cancelled") }
    /** The request's result; sync_cancel aborts it at once instead of after the server answers. */
    fun <T> await(request: CompletableFuture<T>): T {
        while (true) try { return request.get(100, TimeUnit.MILLISECONDS) } catch (_: TimeoutException) {
            if (cancelled) { request.cancel(true); check() }
        } catch (error: ExecutionException) { throw error.cause ?: error }
    }

    companion object {
        private val operations = ConcurrentHashMap<String, Operation>()
        fun begin(id: String, account: String?) { operations[id] = Operation(id, account) }
        fun get(id: String) = operations[id] ?: throw CoreError("not_found", "Unknown sync operation")
        fun release(id: String) { operations.remove(id) ?: throw CoreError("not_found", "Unknown sync operation") }
    }
}
