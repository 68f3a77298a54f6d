/*
 * Keeps at most one periodic background sync job in WorkManager, based on the current accounts and
 * subscription count.
 */
package io.github.quatetix.calendar

import android.app.Application
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {
    /**
     * Both enqueue and cancel use this unique work name.
     */
    private const val name = "aurora.calendar.caldav.periodic"

    fun reconcile(application: Application, accounts: List<SyncAccount>, subscriptions: Int = 0) {
        val work = WorkManager.getInstance(application)
        // Cancels when there are no subscriptions and no account is both enabled and automatic,
        // e.g. one enabled account with background off and 0 subscriptions.
        if (subscriptions == 0 && accounts.none { it.enabled && it.automatic }) {
            work.cancelUniqueWork(name)
            return
        }
        // Runs every 15 minutes, only with a connected network, with exponential backoff starting
        // at 30 seconds.
        val request = PeriodicWorkRequestBuilder<CalendarSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // UPDATE changes an existing job's spec in place instead of adding a second job.
        work.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, request)
    }
}
