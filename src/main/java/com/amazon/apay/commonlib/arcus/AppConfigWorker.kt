/*
 * Runs as a WorkManager task that looks up the merchant id, gets the remote configuration manager
 * for that id and calls its b with a ConfigSyncCallback, recording a metric before and after. Any
 * exception ends the task with Result.failure(), so WorkManager does not retry it, and the stack
 * trace is recorded in a metric.
 */
package com.amazon.apay.commonlib.arcus

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.amazon.android.apay.commonlibrary.commonlib.utils.ArcusConfigHelper
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil

class AppConfigWorker(private val appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): Result {
        return try {
            val clientId = ArcusConfigHelper.getMerchantId(appContext)
            InstrumentUtil.addMetricEvent(
                "arcusWorkerInitiated",
                "ArcusWorker",
                appContext,
                clientId
            )
            // The completed metric and the success result come as soon as b returns, whatever
            // ConfigSyncCallback receives later.
            ArcusConfigHelper.getRemoteConfigManager(appContext, clientId)
                .b(ConfigSyncCallback(appContext))
            InstrumentUtil.addMetricEvent(
                "arcusWorkerCompleted",
                "ArcusWorker",
                appContext,
                clientId
            )
            Result.success()
        } catch (exception: Exception) {
            InstrumentUtil.addMetricEvent(
                "arcusWorkerException",
                "ArcusWorker",
                appContext,
                "404",
                exception.stackTraceToString()
            )
            Result.failure()
        }
    }
}
