/*
 * Keeps WorkManager weather jobs in step with whether an overview widget exists and a city is
 * stored. If either is missing, it cancels both unique jobs. Otherwise it ensures an hourly
 * network-constrained job and, on request, queues a one-off run. Both requests run
 * WidgetWeatherWorker under the same constraints and backoff.
 */
package io.github.quatetix.calendar

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

internal object WidgetWeatherScheduler {
    private const val PERIODIC = "calendar.overview.weather"
    private const val IMMEDIATE = "calendar.overview.weather.now"

    fun reconcile(context: Context, refresh: Boolean = false) {
        val work = WorkManager.getInstance(context)
        val manager = AppWidgetManager.getInstance(context)
        val hasWidget = manager.getAppWidgetIds(
            ComponentName(context, OverviewWidget::class.java),
        ).isNotEmpty()
        // A store read that throws counts as no city, so a failed read cancels the jobs instead of
        // propagating.
        val hasCity = runCatching {
            WidgetWeatherStore.read(context).city != null
        }.getOrDefault(false)
        if (!hasWidget || !hasCity) {
            work.cancelUniqueWork(PERIODIC)
            work.cancelUniqueWork(IMMEDIATE)
            return
        }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // KEEP leaves an already enqueued periodic request and its timing untouched; a retry waits
        // 5 minutes, then grows exponentially.
        work.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<WidgetWeatherWorker>(1, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build(),
        )
        if (refresh) {
            // REPLACE cancels any pending one-off run and queues a fresh one, so repeated refresh
            // requests collapse into one run.
            work.enqueueUniqueWork(
                IMMEDIATE,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<WidgetWeatherWorker>()
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                    .build(),
            )
        }
    }
}
