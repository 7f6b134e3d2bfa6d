/*
 * Runs as a WorkManager task that reads the stored Arcus configuration, starts a sync with it and
 * registers a callback on the future the sync returns.
 */
package com.amazon.apay.common.arcus

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.amazon.apay.common.utils.ArcusConfigClient

/**
 * Worker that syncs the Arcus app configuration in the background
 */
class AppConfigWorker(context: Context, workerParams: WorkerParameters) :
    Worker(
        context,
        workerParams
    ) {

    private val appContext = context
    override fun doWork(): Result {
        return try {
            val result = ArcusConfigClient.readConfig(appContext)
            val future = ArcusConfigClient.syncConfig(appContext, result)
            future.register(ArcusSyncConfigurationCallback(appContext));
            // Success is returned right after the callback is registered, without waiting here on
            // the future's result.
            Result.success()
        } catch (exception: Exception) {
            // Any exception from reading, syncing or registering ends this run as a failure.
            Result.failure()
        }

    }
}
