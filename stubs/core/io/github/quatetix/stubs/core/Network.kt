// Stand-in for the native calendar core's network commands (CalDAV sync, account probe, subscription refresh).
package io.github.quatetix.stubs.core

import org.json.JSONObject

/** Each command runs under its begun Operation (Operation.get(request.getString("operation"))). */
internal object Network {
    fun probe(path: String, request: JSONObject, secret: ByteArray?, roots: ByteArray?): JSONObject = CalDav.probe(path, request, secret, roots)
    fun sync(path: String, request: JSONObject, secret: ByteArray?, roots: ByteArray?): JSONObject = CalDav.sync(path, request, secret, roots)
    fun refreshSubscriptions(path: String, request: JSONObject, roots: ByteArray?): JSONObject = Subscriptions.refresh(path, request, roots)
}
