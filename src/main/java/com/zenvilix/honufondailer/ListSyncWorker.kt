package com.zenvilix.honufondailer

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Periodic background reconcile of the whitelist. */
class ListSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    // A failed sync is not retried: the next period tries again.
    override fun doWork(): Result {
        ListSync.sync(applicationContext)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "list_sync"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(ListSyncWorker::class.java, 15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
