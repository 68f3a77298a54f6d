package io.github.quatetix.calendar

import android.app.Application
import java.io.File
import org.json.JSONObject

/** Sends core commands to NativeCalendar; an error reply becomes a CalendarFailure. */
class CalendarRepository(application: Application) {
    private val path = File(application.filesDir, "calendar/calendar.json").absolutePath

    fun execute(request: JSONObject): JSONObject = reply(NativeCalendar.execute(path, request.toString()))

    fun execute(request: JSONObject, password: ByteArray?, roots: ByteArray?): JSONObject =
        reply(NativeCalendar.network(path, request.toString(), password, roots))

    fun network(request: JSONObject, password: ByteArray?, roots: ByteArray?): JSONObject = execute(request, password, roots)

    fun beginSyncConnection(id: String, accountId: String?) { execute(command("sync_begin", "operation" to id, "account" to accountId)) }

    fun releaseSyncConnection(id: String) { execute(command("sync_release", "operation" to id)) }

    private fun reply(text: String): JSONObject {
        val reply = JSONObject(text)
        val error = reply.optJSONObject("error") ?: return reply
        throw CalendarFailure(error.getString("kind"), error.getString("message"))
    }
}
