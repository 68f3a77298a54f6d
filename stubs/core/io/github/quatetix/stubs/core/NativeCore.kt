// Stand-in for the native calendar core (libaurora_calendar_client.so): the C bridge in stubs/native hands every
// NativeCalendar call to these static methods; storage is one JSON file at path, the protocol is /work/team/PROTOCOL.md.
package io.github.quatetix.stubs.core

import java.io.IOException
import java.time.DateTimeException
import org.json.JSONException
import org.json.JSONObject

object NativeCore {
    @JvmStatic fun execute(path: String, request: String): String = reply("database") { Local.run(path, JSONObject(request)) }

    @JvmStatic fun network(path: String, request: String, secret: ByteArray?, roots: ByteArray?): String = reply("network") {
        val json = JSONObject(request)
        when (val name = json.getString("command")) {
            "probe" -> Network.probe(path, json, secret, roots)
            "sync" -> Network.sync(path, json, secret, roots)
            "refresh_subscriptions" -> Network.refreshSubscriptions(path, json, roots)
            else -> throw CoreError("invalid", "Unknown network command $name")
        }
    }

    private fun reply(ioKind: String, block: () -> JSONObject): String = try { block().toString() } catch (error: Exception) {
        val kind = when (error) {
            is CoreError -> error.kind
            is JSONException, is DateTimeException, is IllegalArgumentException -> "invalid"
            is IOException -> ioKind
            else -> throw error
        }
        JSONObject().put("error", JSONObject().put("kind", kind).put("message", error.message ?: kind)).toString()
    }
}
