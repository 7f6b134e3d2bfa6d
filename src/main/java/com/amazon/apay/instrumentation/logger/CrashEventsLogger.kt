/*
 * Records crash stack traces as JSON lines in a per-session log file and schedules a WorkManager
 * job to publish them. The companion is a SingletonHolder built on the constructor, which captures
 * the session and stitching ids along with a file store and a publisher. Each logCrashEvent call
 * builds the record, prunes old crash files, appends the line and enqueues the publish job under
 * one unique name. Calling clearAndCreateNewStitchingId changes the stitching id written into
 * later records, while the session id stays fixed.
 */
package com.amazon.apay.instrumentation.logger

import androidx.work.ExistingWorkPolicy
import com.amazon.apay.instrumentation.model.ClientSdkData
import com.amazon.apay.instrumentation.publisher.EventsPublisher
import com.amazon.apay.instrumentation.utils.LogFileCleaner
import com.amazon.apay.instrumentation.utils.SessionIdProvider
import com.amazon.apay.instrumentation.utils.SingletonHolder
import com.amazon.apay.instrumentation.utils.StitchingIdProvider
import com.amazon.apay.instrumentation.worker.EventsPublisherWorker
import com.amazon.apay.instrumentation.writer.EventFileStore
import java.sql.Timestamp
import org.json.JSONObject

class CrashEventsLogger(clientSdkData: ClientSdkData) {

    private val tag = CrashEventsLogger::class.java.simpleName
    /**
     * Read once at construction, so every record from this instance shares one session id and
     * therefore one file name.
     */
    val sessionId = SessionIdProvider.getInstance(clientSdkData).get()
    var stitchingId = StitchingIdProvider.getInstance(clientSdkData).get()
        private set
    private val eventWriter = EventFileStore(clientSdkData.context)
    private val eventPublisher = EventsPublisher(clientSdkData)

    companion object : SingletonHolder<CrashEventsLogger, ClientSdkData>(::CrashEventsLogger)

    /**
     * Clears the previous stitchingId and calls [StitchingIdProvider.getInstance] to create a new stitchingId.
     */
    fun clearAndCreateNewStitchingId(clientSdkData: ClientSdkData) {
        StitchingIdProvider.clear()
        // The id is read from the provider obtained after clear(), and later crash records carry
        // that value.
        stitchingId = StitchingIdProvider.getInstance(clientSdkData).stitchingId
    }

    /**
     * Providing throwable which eventually converts to a stackTrace of the exception
     * @param throwable represents the throwable parameter containing the stack trace.
     */
    fun logCrashEvent(
        throwable: Throwable,
    ) {
        try {
            val eventID = Timestamp(System.currentTimeMillis()).toString()
            // The full stack trace text, causes included, becomes the stackTrace field.
            val eventName = throwable.stackTraceToString()

            val crashEvent = JSONObject()
            crashEvent.put("sessionId", sessionId)
            crashEvent.put("stitchingId", stitchingId)
            crashEvent.put("timestamp", eventID)
            crashEvent.put("stackTrace", eventName)
            val eventRecord = crashEvent.toString()

            val fileNames = eventWriter.getFileNames("CrashEvent")

            // Old CrashEvent files are pruned with a limit of 30 before the new line is written.
            LogFileCleaner.clean(
                fileNames,
                eventWriter,
                30,
                "CrashEvent"
            )

            // All crashes in the same session are written to the same file, one record a line.
            val fileName = "CrashEvent-$sessionId.log"

            eventWriter.write(
                fileName,
                "$eventRecord\n",
                "CrashEvent",
            )

            val request = eventPublisher.createOneTimeWorkRequest(
                EventsPublisherWorker::class.java,
                "CrashEvent"
            ).build()

            val workManager = eventPublisher.workManager
            // With REPLACE, a crash logged while an earlier publish request is still pending
            // cancels it and queues this one, so only the newest request stays queued. No initial
            // delay is set, so the job can run immediately.
            workManager.enqueueUniqueWork(
                "CrashEventsRecordsPublisherWorker",
                ExistingWorkPolicy.REPLACE,
                request
            )

        } catch (e: Exception) {
            // Failures while recording a crash event are swallowed
        }
    }
}
