// Stand-in for the native core's CalDAV client: probe (principal and calendar home discovery) and the two-way sync of
// an account's calendars, over java.net.http with Basic auth; https trusts only the PEM roots the app hands over.
package io.github.quatetix.stubs.core

import java.io.IOException
import java.io.StringReader
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.time.Duration
import java.util.Base64
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONObject
import org.w3c.dom.Element
import org.xml.sax.InputSource

private const val DAV = "DAV:"
private const val CALDAV = "urn:ietf:params:xml:ns:caldav"

private fun Element.first(ns: String, name: String) = getElementsByTagNameNS(ns, name).item(0) as Element?
private fun Element.text(ns: String, name: String) = first(ns, name)?.textContent?.trim()?.ifEmpty { null }

/** One command's HTTP session as username; every request first checks the operation for cancellation. */
private class Dav(username: String, secret: ByteArray?, roots: ByteArray?, private val operation: Operation) {
    private val auth = "Basic " + Base64.getEncoder().encodeToString("$username:".toByteArray() + (secret ?: ByteArray(0)))
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(20))
        .followRedirects(HttpClient.Redirect.NORMAL).apply { if (roots != null && roots.isNotEmpty()) sslContext(trusting(roots)) }.build()

    private fun trusting(roots: ByteArray): SSLContext {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
        CertificateFactory.getInstance("X.509").generateCertificates(roots.inputStream()).forEachIndexed { i, c -> store.setCertificateEntry("root$i", c) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    }

    /** Sends the request and fails unless its status is one of expected; headers are name, value pairs. */
    fun send(method: String, uri: URI, body: String?, vararg headers: String, expected: Set<Int> = setOf(200)): HttpResponse<String> {
        operation.check()
        val request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60)).header("Authorization", auth)
            .method(method, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody())
        if (body != null) request.header("Content-Type", if (method == "PUT") "text/calendar; charset=utf-8" else "application/xml; charset=utf-8")
        headers.toList().chunked(2).forEach { (name, value) -> request.header(name, value) }
        val built = request.build()
        // An HTTP/1.0 server (radicale) closes each connection, which the client may have pooled for reuse: one retry.
        val response = try { try { operation.await(client.sendAsync(built, HttpResponse.BodyHandlers.ofString())) } catch (error: IOException) {
            if (error is ConnectException || error is HttpTimeoutException) throw error
            operation.await(client.sendAsync(built, HttpResponse.BodyHandlers.ofString()))
        } } catch (error: IOException) { throw CoreError("network", "Cannot reach ${uri.host}" + (error.message?.let { ": $it" } ?: "")) }
        val status = response.statusCode()
        if (status == 401 || status == 403) throw CoreError("authentication", "The server did not accept the username or password")
        if (status !in expected) throw CoreError("network", "$method ${uri.path} failed: HTTP $status")
        return response
    }

    /** Each response of a PROPFIND at uri, by its href resolved against uri. */
    fun propfind(uri: URI, depth: Int, props: String): Map<URI, Element> {
        val body = send("PROPFIND", uri, "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"$CALDAV\"><d:prop>$props</d:prop></d:propfind>", "Depth", "$depth", expected = setOf(207)).body()
        val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(InputSource(StringReader(body)))
        val responses = document.getElementsByTagNameNS(DAV, "response")
        return (0 until responses.length).map { responses.item(it) as Element }.filter { it.text(DAV, "href") != null }
            .associateBy { uri.resolve(it.text(DAV, "href")!!) }
    }
}

internal object CalDav {
    fun probe(path: String, request: JSONObject, secret: ByteArray?, roots: ByteArray?): JSONObject {
        val endpoint = URI(request.getString("endpoint").trim())
        val dav = Dav(request.getString("username"), secret, roots, Operation.get(request.getString("operation")))
        val principal = dav.propfind(endpoint, 0, "<d:current-user-principal/>").values
            .firstNotNullOfOrNull { it.first(DAV, "current-user-principal")?.text(DAV, "href") }?.let(endpoint::resolve) ?: endpoint
        val home = dav.propfind(principal, 0, "<c:calendar-home-set/>").values
            .firstNotNullOfOrNull { it.first(CALDAV, "calendar-home-set")?.text(DAV, "href") }?.let(principal::resolve)
            ?: throw CoreError("invalid", "No CalDAV calendars found at $endpoint")
        return JSONObject().put("endpoint", home.toString())
    }

    fun sync(path: String, request: JSONObject, secret: ByteArray?, roots: ByteArray?): JSONObject {
        val operation = Operation.get(request.getString("operation"))
        val account = Store.read(path) { it.account(request.getString("account")) }
        val dav = Dav(account.username, secret, roots, operation)
        val found = dav.propfind(URI(account.endpoint), 1, "<d:resourcetype/><d:displayname/>").filterValues { it.first(CALDAV, "calendar") != null }
        val calendars = Store.write(path) { store ->
            val mine = store.calendars.filter { it.kind == "caldav" && it.account == account.id }
            mine.filter { c -> found.keys.none { it.toString() == c.href } }.forEach { gone ->
                store.calendars.remove(gone); store.events.removeIf { it.calendar == gone.id }
            }
            found.map { (uri, response) ->
                val calendar = mine.firstOrNull { it.href == uri.toString() } ?: Calendar().apply {
                    id = UUID.randomUUID().toString(); kind = "caldav"; this.account = account.id; href = uri.toString()
                }.also { store.calendars += it }
                calendar.name = response.text(DAV, "displayname") ?: uri.path.trimEnd('/').substringAfterLast('/')
                calendar.accountName = account.name; calendar.writable = true
                calendar.id to uri
            }
        }
        operation.phase = "syncing"; operation.total = calendars.size
        calendars.forEach { (id, uri) -> calendar(path, dav, id, uri); operation.completed++ }
        val ids = calendars.map { it.first }.toSet()
        return Store.read(path) { store ->
            val events = store.events.filter { it.calendar in ids }
            JSONObject().put("calendars", calendars.size).put("pending", events.count { it.dirty || it.deleted }).put("conflicts", events.count { it.conflict })
        }
    }

    private val serverFields = listOf("title", "zone", "startLocal", "endLocal", "allDay", "location", "notes", "rrule", "alarms", "etag")

    /** Brings in the server's changes to calendar id at uri, then sends the local ones. */
    private fun calendar(path: String, dav: Dav, id: String, uri: URI) {
        val listing = dav.propfind(uri, 1, "<d:getetag/>").filterKeys { !it.path.endsWith("/") }
            .entries.associate { (href, response) -> href.toString() to response.text(DAV, "getetag").orEmpty() }
        val known = Store.read(path) { store -> store.events.filter { it.calendar == id && it.href.isNotEmpty() }.associate { it.href to it.etag } }
        val fetched = listing.filter { (href, etag) -> known[href] != etag }.mapNotNull { (href, etag) ->
            val response = dav.send("GET", URI(href), null)
            Ics.parse(response.body()).firstOrNull()?.let(::Event)?.apply {
                this.href = href; this.etag = response.headers().firstValue("ETag").orElse(etag); calendar = id
            }
        }
        Store.write(path) { store ->
            val local = store.events.filter { it.calendar == id && it.href.isNotEmpty() }
            for (server in fetched) {
                val e = local.firstOrNull { it.href == server.href }
                when {
                    e == null || e.deleted -> {
                        if (e != null) store.events.remove(e)
                        if (store.events.any { it.uuid == server.uuid }) server.uuid = UUID.randomUUID().toString()
                        store.events += server.apply { dirty = false; revision = 1 }
                    }
                    e.dirty -> { e.conflict = true; e.server = server }
                    else -> { serverFields.forEach { e.json.put(it, server.json.opt(it)) }; e.revision++ }
                }
            }
            local.filter { it.href !in listing }.forEach { e -> if (e.dirty && !e.deleted) { e.conflict = true; e.server = null } else store.events.remove(e) }
        }
        val outgoing = Store.read(path) { store -> store.events.filter { it.calendar == id && it.dirty && !it.conflict }.map { Event(JSONObject(it.json.toString())) } }
        for (e in outgoing) {
            val match = if (e.etag.isEmpty()) emptyArray() else arrayOf("If-Match", e.etag)
            if (e.deleted) {
                dav.send("DELETE", URI(e.href), null, *match, expected = setOf(200, 204, 404))
                Store.write(path) { store -> store.events.removeIf { it.uuid == e.uuid } }
                continue
            }
            val href = e.href.ifEmpty { uri.resolve(e.uuid + ".ics").toString() }
            val response = dav.send("PUT", URI(href), Ics.write(e.json), *(if (e.href.isEmpty()) arrayOf("If-None-Match", "*") else match), expected = setOf(200, 201, 204))
            Store.write(path) { store ->
                store.events.firstOrNull { it.uuid == e.uuid && it.calendar == id }?.let {
                    it.href = href; it.etag = response.headers().firstValue("ETag").orElse("")
                    if (it.revision == e.revision) it.dirty = false
                }
            }
        }
    }
}
