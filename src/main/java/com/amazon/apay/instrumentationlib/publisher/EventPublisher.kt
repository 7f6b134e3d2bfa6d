/*
 * Builds WorkManager requests carrying the client's id, SDK name, version and metadata plus one
 * event type, and enqueues them by unique name after a delay.
 */
package com.amazon.apay.instrumentationlib.publisher

import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.amazon.apay.instrumentationlib.model.ClientSdkData
import java.util.concurrent.TimeUnit

/**
 * Schedules the upload of one event type's files by a worker, with the client's data as its input.
 */
class EventPublisher(private val clientSdkData: ClientSdkData) {

    /**
     * Looked up from the client's context on every access, so WorkManager must be initialized
     * before the first publish.
     */
    val workManager: WorkManager
        get() = WorkManager.getInstance(clientSdkData.context)

    /**
     * Returns the builder, not the request, so callers can add a delay or other settings before
     * build. The worker reads its input under these keys.
     */
    fun createOneTimeWorkRequest(
        workerClass: Class<out ListenableWorker>,
        eventType: String
    ): OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(workerClass).setInputData(
        workDataOf(
            "clientId" to clientSdkData.clientId,
            "event" to eventType,
            "clientSdkVersion" to clientSdkData.appVersion,
            "clientSdkName" to clientSdkData.appName,
            "clientAdditionalMetadata" to clientSdkData.appMetadata
        )
    )

    /**
     * Replaces any upload still pending under uniqueName, so one upload at most waits per name.
     */
    fun publishPayload(
        workerClass: Class<out ListenableWorker>,
        eventType: String,
        delay: Long,
        unit: TimeUnit,
        uniqueName: String
    ) {
        val request = createOneTimeWorkRequest(workerClass, eventType).setInitialDelay(delay, unit).build()
        // REPLACE cancels a still-pending upload of the same name. Two publishes 10 s apart, each
        // with a 60 s delay, leave one upload, due 60 s after the second.
        workManager.enqueueUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, request)
    }
}
