/*
 * Reads scheduled reminders from a separate tasks app's content provider and turns each row into a
 * read-only calendar EventItem. It also builds an explicit intent that opens one such task in that
 * app. read first confirms that the provider's authority belongs to the expected package and that
 * both apps are signed with matching certificates, and only then queries the date range. Each
 * failure is reported as an empty list with a user-facing message: the two checks return early,
 * and errors during the query are caught. open uses the same package and the uuid that read stored
 * in each event.
 */
package io.github.quatetix.calendar

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import java.time.ZoneId
import org.json.JSONObject

object TaskAgenda {
    /**
     * Calendar id written into every event, so callers can tell these reminders apart from synced
     * events.
     */
    const val ID = "scheduled-reminders"

    private const val PACKAGE = "io.github.quatetix.tasks"

    /**
     * Its authority is "$PACKAGE.agenda", and read resolves it to check who owns it before
     * querying.
     */
    val URI = Uri.parse("content://$PACKAGE.agenda/events")

    data class Result(val events: List<EventItem>, val message: String)

    fun read(
        context: Context,
        from: Long,
        to: Long,
        color: String,
    ): Result {
        val provider = context.packageManager.resolveContentProvider(
            URI.authority!!,
            0,
        )
        // A null provider (nothing installed under this authority) also fails this check, because
        // null never equals PACKAGE.
        if (provider?.packageName != PACKAGE) {
            return Result(
                emptyList(),
                "Install or update Aurora Tasks to show reminders",
            )
        }
        // Only an app signed with a certificate matching this app's own is queried.
        if (
            context.packageManager.checkSignatures(
                context.packageName,
                PACKAGE,
            ) != PackageManager.SIGNATURE_MATCH
        ) {
            return Result(
                emptyList(),
                "Calendar and Tasks must use matching Aurora signing certificates",
            )
        }
        return try {
            // The range bounds are sent as decimal strings together with the device's current zone
            // id.
            val query = URI.buildUpon()
                .appendQueryParameter("from", from.toString())
                .appendQueryParameter("to", to.toString())
                .appendQueryParameter("zone", ZoneId.systemDefault().id)
                .build()
            val events = mutableListOf<EventItem>()
            context.contentResolver.query(query, null, null, null, null)
                ?.use { cursor ->
                    while (cursor.moveToNext()) {
                        // The IllegalStateException thrown here is caught below, so an agenda with
                        // 10,001 rows yields no events at all rather than a truncated list.
                        check(events.size < MAX_EVENTS) {
                            "Task agenda exceeds its supported bounds"
                        }
                        // Each event gets revision 0 and is marked as not writable, not recurring
                        // and not conflicting. all_day is true only when the column holds exactly
                        // 1.
                        events += EventItem(
                            JSONObject()
                                .put("uuid", cursor.readText("uuid"))
                                .put("title", cursor.readText("title"))
                                .put("revision", 0)
                                .put("calendar", ID)
                                .put("start", cursor.readNumber("start"))
                                .put("end", cursor.readNumber("end"))
                                .put(
                                    "all_day",
                                    cursor.readNumber("all_day") == 1L,
                                )
                                .put("color", color)
                                .put("writable", false)
                                .put("recurring", false)
                                .put("conflict", false)
                                .put(
                                    "occurrence",
                                    cursor.readText("occurrence"),
                                )
                                .put("task", true),
                        )
                    }
                }
            Result(events, "")
        } catch (_: Exception) {
            // This also covers a missing column, since getColumnIndexOrThrow throws
            // IllegalArgumentException.
            Result(
                emptyList(),
                "Tasks unavailable · Open Aurora Tasks, then retry",
            )
        }
    }

    private fun Cursor.readText(column: String): String =
        getString(getColumnIndexOrThrow(column))

    private fun Cursor.readNumber(column: String): Long =
        getLong(getColumnIndexOrThrow(column))

    fun open(context: Context, uuid: String): Intent =
        Intent()
            .setComponent(
                ComponentName(
                    PACKAGE,
                    "$PACKAGE.MainActivity",
                ),
            )
            .setAction("$PACKAGE.OPEN_TASK")
            .setData(
                Uri.Builder()
                    .scheme("aurora-tasks")
                    .authority("task")
                    .appendPath(uuid)
                    .build(),
            )
            .putExtra("task", uuid)

    private const val MAX_EVENTS = 10_000
}
