// Stands in for the Aurora Tasks app (package io.github.quatetix.tasks): its agenda ContentProvider at
// content://io.github.quatetix.tasks.agenda/events, signed like the calendar app, serving its own small store.
// Its OPEN_TASK activity is the host's: Robolectric records the intent.
package io.github.quatetix.stubs.tasks

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TasksProvider : ContentProvider() {
    private class Task(val uuid: String, val title: String, val start: Long, val end: Long, val allDay: Boolean)
    private val tasks = mutableListOf<Task>()

    /** Adds a task (epoch seconds) and tells the agenda's observers. */
    fun add(uuid: String, title: String, start: Long, end: Long, allDay: Boolean = false) {
        synchronized(tasks) { tasks += Task(uuid, title, start, end, allDay) }
        context!!.contentResolver.notifyChange(URI, null)
    }

    /** Rows overlapping [from, to). */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf("uuid", "title", "start", "end", "all_day", "occurrence")).apply {
            val from = uri.getQueryParameter("from")!!.toLong()
            val to = uri.getQueryParameter("to")!!.toLong()
            synchronized(tasks) { tasks.filter { it.start < to && it.end > from } }
                .forEach { addRow(arrayOf(it.uuid, it.title, it.start, it.end, if (it.allDay) 1 else 0, "")) }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val PACKAGE = "io.github.quatetix.tasks"
        val URI: Uri = Uri.parse("content://$PACKAGE.agenda/events")

        /** Installs the Tasks app: its package signed like the calendar app, and its provider. */
        fun install(context: Context): TasksProvider {
            val packages = shadowOf(context.packageManager)
            val signature = Signature("a0a1")
            packages.getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(signature)
            val info = ProviderInfo().apply { authority = URI.authority; packageName = PACKAGE; name = TasksProvider::class.java.name }
            packages.installPackage(PackageInfo().apply {
                packageName = PACKAGE; signatures = arrayOf(signature); providers = arrayOf(info)
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            })
            return Robolectric.buildContentProvider(TasksProvider::class.java).create(info).get()
        }
    }
}
