/*
 * Records each crash as one JSON line in a per-session file and schedules a background job to
 * publish the crash files. The session id, file store and publisher are fixed when the instance is
 * built from ClientSdkData, so every crash logged by one instance goes to the same file. Each call
 * prunes the crash directory, appends the new line, then queues the publish work.
 */
package com.amazon.apay.instrumentationlib.logger

import androidx.work.ExistingWorkPolicy
import com.amazon.apay.instrumentationlib.model.ClientSdkData
import com.amazon.apay.instrumentationlib.publisher.EventPublisher
import com.amazon.apay.instrumentationlib.utils.FileCleaner
import com.amazon.apay.instrumentationlib.utils.SessionProvider
import com.amazon.apay.instrumentationlib.utils.SingletonHolder
import com.amazon.apay.instrumentationlib.worker.EventsPublisherWorker
import com.amazon.apay.instrumentationlib.writer.EventFileStore
import java.sql.Timestamp
import org.json.JSONObject

/**
 * This class provides methods to log crash events into a crash event file and to schedule
 * their publishing to KDS
 * @param clientSdkData client data the logger is created for
 */
class CrashEventsLogger (clientSdkData: ClientSdkData) {
    companion object : SingletonHolder<CrashEventsLogger, ClientSdkData>(::CrashEventsLogger)

    private val tag = CrashEventsLogger::class.java.simpleName
    private val sessionId = SessionProvider.getInstance(clientSdkData).get()
    private val eventWriter = EventFileStore(context = clientSdkData.context)
    private val publisher = EventPublisher(clientSdkData = clientSdkData)

    /**
     * Function to add a crash event
     */
    fun logCrashEvent(throwable: Throwable, stitchingId: String? = null) {
        try {
            // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form.
            val timestamp = Timestamp(System.currentTimeMillis()).toString()
            val stackTraceString: String = throwable.stackTraceToString()

            val crashEvent = JSONObject().apply {
                put("sessionId", sessionId)
                // The key is left out entirely when there is no stitching id, rather than written
                // as null.
                stitchingId?.let {
                    put("stitchingId", stitchingId)
                }
                put("timestamp", timestamp)
                put("stackTrace", stackTraceString)
            }

            // One record a line: the session's crashes share one file.
            val formattedEvent = crashEvent.toString()
            // Pruning runs before the append, so cleanup in this call acts only on the files as
            // they were before this crash was written.
            FileCleaner.removeOldFiles(
                eventWriter.getFileList("CrashEvent"), eventWriter,
                30, "CrashEvent")
            eventWriter.appendToFile(
                fileName = "CrashEvent-$sessionId.log",
                data = formattedEvent + "\n", dir = "CrashEvent")
            val workRequest = publisher.createOneTimeWorkRequest(
                EventsPublisherWorker::class.java, "CrashEvent"
            ).build()
            // REPLACE cancels any pending or running work with this name and enqueues the new
            // request, so a burst of crashes leaves a single queued publish job.
            publisher.workManager.enqueueUniqueWork(
                "CrashEventsRecordsPublisherWorker",
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        } catch (ex: Exception) {
            // Swallow the exception
        }
    }
}
