/*
 * Runs one cloud sync for the active tenant in the background through WorkManager. schedule
 * registers a single named periodic request that runs only when the network is connected. Each run
 * calls SyncCoordinator.syncActiveTenantOnce and maps its Boolean to success or retry.
 */
package com.fenlalor.storesystem.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * مزامنة سحابية دورية في الخلفية (كل 15 دقيقة عند توفر الشبكة).
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * A false result asks WorkManager to retry this run with its backoff instead of waiting for
     * the next period.
     */
    override suspend fun doWork(): Result =
        if (SyncCoordinator.syncActiveTenantOnce(applicationContext)) Result.success() else Result.retry()

    companion object {
        // The unique name ties every schedule call to one periodic job.
        private const val WORK_NAME = "fenlalor_periodic_sync"

        /** Schedules the periodic sync once; later calls keep the existing schedule. */
        fun schedule(context: Context) {
            // 15 minutes is the shortest period WorkManager allows for periodic work.
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With KEEP, an already queued job keeps its timing, so calling this at every start
            // does not reset the interval.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
