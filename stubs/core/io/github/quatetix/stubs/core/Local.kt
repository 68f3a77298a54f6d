// Stand-in for the native calendar core's local commands (everything but probe, sync and refresh_subscriptions).
package io.github.quatetix.stubs.core

import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import java.util.UUID
import net.fortuna.ical4j.model.Recur
import org.json.JSONArray
import org.json.JSONObject

/** An occurrence of an event: its id ("uuid" or "uuid@epochStart"), start and exclusive end. */
class Occurrence(val event: Event, val id: String, val start: ZonedDateTime, val end: ZonedDateTime)

/** The occurrences of event overlapping [from, to) (epoch seconds); floating times are read in zone. */
fun occurrences(event: Event, zone: ZoneId, from: Long, to: Long): List<Occurrence> {
    val eventZone = event.zoneIn(zone)
    val start = event.localStart()
    val length = Duration.between(start, event.localEnd())
    val starts: List<ZonedDateTime> = if (event.rrule.isEmpty()) listOf(start.atZone(eventZone)) else {
        val first = Instant.ofEpochSecond(from).atZone(eventZone).minus(length).minusDays(1)
        val last = Instant.ofEpochSecond(to).atZone(eventZone).plusDays(1)
        if (event.allDay) Recur<LocalDate>(event.rrule).getDates(start.toLocalDate(), first.toLocalDate(), last.toLocalDate()).map { it.atStartOfDay(eventZone) }
        else Recur<ZonedDateTime>(event.rrule).getDates(start.atZone(eventZone), first, last)
    }
    return starts.map { begin ->
        val end = begin.toLocalDateTime().plus(length).atZone(eventZone)
        Occurrence(event, if (event.rrule.isEmpty()) event.uuid else "${event.uuid}@${begin.toEpochSecond()}", begin, end)
    }.filter { it.start.toEpochSecond() < to && (it.end.toEpochSecond() > from || it.start.toEpochSecond() >= from) }
}

internal object Local {
    fun run(path: String, request: JSONObject): JSONObject = when (val name = request.getString("command")) {
        "snapshot", "detail", "search", "subscriptions", "reminders", "accounts" -> Store.read(path) { query(name, it, request) }
        "sync_begin" -> {
            val account = request.optional("account")?.also { id -> Store.read(path) { it.account(id) } }
            Operation.begin(request.getString("operation"), account); JSONObject()
        }
        "sync_status" -> Operation.get(request.getString("operation")).let { JSONObject().put("completed", it.completed).put("total", it.total ?: JSONObject.NULL).put("phase", it.phase) }
        "sync_cancel" -> { Operation.get(request.getString("operation")).cancelled = true; JSONObject() }
        "sync_release" -> { Operation.release(request.getString("operation")); JSONObject() }
        else -> Store.write(path) { change(name, it, request) }
    }

    private fun zone(request: JSONObject, key: String): ZoneId = request.optional(key)?.let(ZoneId::of) ?: ZoneId.systemDefault()

    private fun query(name: String, store: Store, request: JSONObject): JSONObject = when (name) {
        "snapshot" -> {
            val zone = zone(request, "zone")
            val events = live(store, true).flatMap { occurrences(it, zone, request.getLong("from"), request.getLong("to")) }
            val caldav = store.calendars.filter { it.kind == "caldav" }.map { it.id }.toSet()
            JSONObject().put("calendars", JSONArray(store.calendars.map { it.toJson() }))
                .put("events", JSONArray(events.sortedBy { it.start }.map { item(store, it) }))
                .put("reminders", live(store, false).any { it.alarms.isNotEmpty() })
                .put("pending", store.events.count { it.calendar in caldav && (it.dirty || it.deleted) })
                .put("conflicts", store.events.count { it.conflict })
        }
        "detail" -> detail(store, request.getString("uuid"), zone(request, "zone"))
        "search" -> {
            val text = request.getString("query").trim()
            val zone = zone(request, "zone")
            val now = Instant.now().epochSecond
            val found = if (text.isEmpty()) emptyList() else live(store, true)
                .filter { e -> listOf(e.title, e.location, e.notes).any { it.contains(text, ignoreCase = true) } }
                .map { e -> occurrences(e, zone, now, now + 366 * 86_400).takeIf { e.rrule.isNotEmpty() }?.firstOrNull() ?: first(e, zone) }
            JSONObject().put("events", JSONArray(found.sortedBy { it.start }.map { item(store, it) }))
        }
        "subscriptions" -> JSONObject().put("subscriptions", JSONArray(store.subscriptions.map { it.toJson() }))
        "accounts" -> JSONObject().put("accounts", JSONArray(store.accounts.map { it.toJson() }))
        else -> { // reminders
            val zone = zone(request, "zone")
            val from = request.getLong("from"); val to = request.getLong("to")
            val list = live(store, false).filter { it.alarms.isNotEmpty() }.flatMap { e ->
                occurrences(e, zone, from, to + e.alarms.max() * 60L).flatMap { o ->
                    e.alarms.map { o.start.toEpochSecond() - it * 60L }.filter { it in from until to }.map { at ->
                        JSONObject().put("id", o.id).put("uuid", e.uuid).put("title", e.title).put("start", o.start.toEpochSecond()).put("at", at)
                    }
                }
            }
            JSONObject().put("reminders", JSONArray(list.sortedBy { it.getLong("at") }))
        }
    }

    private fun live(store: Store, visibleOnly: Boolean): List<Event> {
        val visible = store.calendars.filter { it.visible || !visibleOnly }.map { it.id }.toSet()
        return store.events.filter { !it.deleted && it.calendar in visible }
    }

    private fun item(store: Store, o: Occurrence): JSONObject {
        val calendar = store.calendar(o.event.calendar)
        val e = o.event
        return JSONObject().put("uuid", e.uuid).put("id", o.id).put("title", e.title).put("calendar", e.calendar)
            .put("start", o.start.toEpochSecond()).put("end", o.end.toEpochSecond()).put("all_day", e.allDay)
            .put("color", calendar.color).put("location", e.location).put("writable", calendar.writable)
            .put("recurring", e.rrule.isNotEmpty()).put("occurrence", if (e.rrule.isEmpty()) "" else o.start.toLocalDateTime().let { if (e.allDay) it.toLocalDate().toString() else it.toString() })
            .put("conflict", e.conflict).put("task", false).put("revision", e.revision)
    }

    /** The first occurrence of e (the series start), or its start as such when the rule skips it. */
    private fun first(e: Event, zone: ZoneId) = occurrences(e, zone, e.start(zone).toEpochSecond(), e.end(zone).toEpochSecond() + 1).firstOrNull()
        ?: Occurrence(e, e.uuid, e.start(zone), e.end(zone))

    private fun detail(store: Store, id: String, zone: ZoneId): JSONObject {
        // UIDs from servers may hold '@' themselves: only a trailing "@epoch" of a known series names an occurrence.
        val at = id.substringAfterLast('@', "").toLongOrNull()?.takeIf { store.events.none { it.uuid == id } }
        val e = store.event(if (at == null) id else id.substringBeforeLast('@'))
        val o = at?.let { start ->
            val begin = Instant.ofEpochSecond(start).atZone(e.zoneIn(zone))
            Occurrence(e, id, begin, begin.toLocalDateTime().plus(Duration.between(e.localStart(), e.localEnd())).atZone(e.zoneIn(zone)))
        } ?: first(e, zone)
        val detail = item(store, o).put("notes", e.notes).put("zone", e.zone).put("start_local", e.startLocal)
            .put("end_local", e.endLocal).put("rrule", e.rrule).put("alarms", JSONArray(e.alarms))
        e.server?.takeIf { e.conflict }?.let { s ->
            detail.put("server", JSONObject().put("title", s.title).put("zone", s.zone).put("all_day", s.allDay)
                .put("start_local", s.startLocal).put("end_local", s.endLocal).put("location", s.location).put("notes", s.notes))
        }
        return detail
    }

    private fun change(command: String, store: Store, request: JSONObject): JSONObject = when (command) {
        "save_event" -> save(store, request)
        "delete_event" -> {
            val e = editable(store, request)
            if (e.href.isNotEmpty() && store.calendar(e.calendar).kind == "caldav") { e.deleted = true; e.dirty = true } else store.events.remove(e)
            JSONObject()
        }
        "resolve_conflict" -> {
            val e = store.event(request.getString("uuid"))
            if (!e.conflict) throw CoreError("invalid", "Event has no conflict")
            val server = e.server
            when (request.getString("keep")) {
                "mine" -> { e.etag = server?.etag.orEmpty(); if (server == null) e.href = ""; e.dirty = true }
                "server" -> if (server == null) store.events.remove(e) else {
                    listOf("title", "zone", "startLocal", "endLocal", "allDay", "location", "notes", "rrule", "alarms", "etag", "href")
                        .forEach { e.json.put(it, server.json.opt(it)) }
                    e.dirty = false
                }
                else -> throw CoreError("invalid", "keep must be mine or server")
            }
            e.conflict = false; e.server = null; e.revision++
            JSONObject().put("uuid", e.uuid).put("revision", e.revision)
        }
        "create_calendar" -> {
            val calendar = Calendar().apply { id = UUID.randomUUID().toString(); name = named(request.getString("name")); accountName = "This device" }
            request.optional("color")?.let { calendar.color = it }
            store.calendars += calendar
            JSONObject().put("id", calendar.id)
        }
        "update_calendar" -> {
            val calendar = store.calendar(request.getString("id"))
            request.optional("name")?.let { calendar.name = named(it) }
            if (!request.isNull("visible")) calendar.visible = request.getBoolean("visible")
            JSONObject()
        }
        "subscribe" -> {
            val link = request.getString("url").trim()
            val scheme = runCatching { URI(link).scheme?.lowercase() }.getOrNull()
            if (scheme !in listOf("http", "https", "webcal", "webcals")) throw CoreError("invalid", "Enter an https or webcal link")
            val subscription = Subscription().apply { id = UUID.randomUUID().toString(); name = named(request.getString("name")); url = link; minutes = request.optInt("minutes", 60) }
            store.subscriptions += subscription
            store.calendars += Calendar().apply { id = subscription.id; name = subscription.name; writable = false; accountName = "Subscribed"; kind = "subscription"; color = "#2E7D32" }
            JSONObject().put("id", subscription.id)
        }
        "unsubscribe" -> {
            val id = request.getString("id")
            if (!store.subscriptions.removeIf { it.id == id }) throw CoreError("not_found", "Subscription not found")
            store.calendars.removeIf { it.id == id }
            store.events.removeIf { it.calendar == id }
            JSONObject()
        }
        "prepare_account" -> {
            val endpoint = request.getString("endpoint"); val username = request.getString("username")
            val account = store.accounts.firstOrNull { it.endpoint == endpoint && it.username == username }?.apply { revision++ }
                ?: Account().apply { id = UUID.randomUUID().toString(); credentialId = UUID.randomUUID().toString(); this.endpoint = endpoint; this.username = username }.also { store.accounts += it }
            account.name = request.getString("name"); account.email = request.optional("email").orEmpty()
            JSONObject().put("id", account.id).put("credential_id", account.credentialId).put("revision", account.revision)
        }
        "configure_account" -> {
            val account = store.account(request.getString("account"))
            if (account.revision != request.getLong("revision")) throw CoreError("conflict", "Account was changed elsewhere; reload and try again")
            account.enabled = request.getBoolean("enabled"); account.background = request.getBoolean("background"); account.revision++
            JSONObject().put("revision", account.revision)
        }
        else -> throw CoreError("invalid", "Unknown command $command")
    }

    private fun named(name: String) = name.trim().ifEmpty { throw CoreError("invalid", "Name is required") }

    /** The existing event of request's uuid, checked for revision and a writable calendar. */
    private fun editable(store: Store, request: JSONObject): Event {
        val e = store.event(request.getString("uuid"))
        if (!store.calendar(e.calendar).writable) throw CoreError("read_only", "This calendar is read only")
        if (e.revision != request.getLong("revision")) throw CoreError("conflict", "Event was changed elsewhere; reload and try again")
        return e
    }

    private fun save(store: Store, request: JSONObject): JSONObject {
        val calendar = store.calendar(request.getString("calendar"))
        if (!calendar.writable) throw CoreError("read_only", "This calendar is read only")
        val title = request.getString("title").trim()
        if (title.isEmpty()) throw CoreError("invalid", "Title is required")
        val zone = request.getString("zone")
        if (zone != "Floating" && runCatching { ZoneId.of(zone) }.isFailure) throw CoreError("invalid", "Unknown timezone $zone")
        val allDay = request.getBoolean("all_day")
        val (start, end) = listOf("start", "end").map { key ->
            val value = request.getString(key)
            try { if (allDay) LocalDate.parse(value).toString() else LocalDateTime.parse(value).toString() }
            catch (_: DateTimeParseException) { throw CoreError("invalid", "Invalid $key $value") }
        }
        if (local(end) < local(start)) throw CoreError("invalid", "End is before start")
        val rrule = request.optional("rrule").orEmpty()
        if (rrule.isNotEmpty() && runCatching { Recur<LocalDateTime>(rrule) }.isFailure) throw CoreError("invalid", "Invalid repeat rule $rrule")
        val e = if (request.isNull("uuid")) Event().apply { uuid = UUID.randomUUID().toString(); revision = 0 }.also { store.events += it }
        else editable(store, request)
        if (e.calendar.isNotEmpty() && e.calendar != calendar.id && e.href.isNotEmpty()) {
            store.events += Event(JSONObject(e.json.toString())).apply { uuid = "${e.uuid}~${e.revision}"; deleted = true; dirty = true; server = null }
            e.href = ""; e.etag = ""
        }
        e.calendar = calendar.id; e.title = title; e.zone = zone; e.allDay = allDay; e.startLocal = start; e.endLocal = end
        e.location = request.optional("location").orEmpty(); e.notes = request.optional("notes").orEmpty()
        if (!request.isNull("rrule")) e.rrule = rrule
        request.optJSONArray("alarms")?.let { a -> e.alarms = List(a.length(), a::getInt) }
        e.dirty = calendar.kind == "caldav"; e.revision++
        return JSONObject().put("uuid", e.uuid).put("revision", e.revision)
    }
}
