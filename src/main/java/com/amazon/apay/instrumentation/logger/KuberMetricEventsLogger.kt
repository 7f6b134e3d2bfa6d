/*
 * Buffers metric events as JSON lines in rolling .tmp files and schedules a delayed WorkManager
 * publish. Both addMetricEvent overloads hand the work to a single-thread executor, so records are
 * built and appended in call order, off the caller's thread. Each append prunes old files, then
 * picks a .tmp file modified within the last 240000 ms or names a new one. It writes the line,
 * converts the file to .log once it reaches 2000 bytes, and re-enqueues a unique publish job
 * delayed by five minutes. Session and stitching ids are captured at construction, and
 * clearAndCreateNewStitchingId replaces the stitching id.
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
import java.io.File
import java.sql.Timestamp
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class KuberMetricEventsLogger(clientSdkData: ClientSdkData) {

    private val tag = KuberMetricEventsLogger::class.java.simpleName
    val sessionId = SessionIdProvider.getInstance(clientSdkData).get()
    var stitchingId = StitchingIdProvider.getInstance(clientSdkData).get()
        private set
    private val eventWriter = EventFileStore(clientSdkData.context)
    private val eventPublisher = EventsPublisher(clientSdkData)
    private val logger: Logger = LoggerFactory.getLogger(KuberMetricEventsLogger::class.java)
    /**
     * One worker thread runs queued events strictly one after another.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    companion object : SingletonHolder<KuberMetricEventsLogger, ClientSdkData>(::KuberMetricEventsLogger)

    /**
     * Clears the previous stitchingId and calls [StitchingIdProvider.getInstance] to create a new stitchingId.
     */
    fun clearAndCreateNewStitchingId(clientSdkData: ClientSdkData) {
        StitchingIdProvider.clear()
        stitchingId = StitchingIdProvider.getInstance(clientSdkData).stitchingId
    }

    /**
     * Add metric event
     * @param event represents the event.
     * @param operationName represents the operation.
     */
    fun addMetricEvent(event: String, operationName: String) {
        executor.execute {
            // The ids are read from this instance when the task runs rather than when it is
            // queued, so a stitching id changed in between is the one recorded.
            writeMetricEvent(event, operationName, this)
        }
    }

    /**
     * Add metric event
     * @param event represents the event.
     * @param operationName represents the operation.
     * @param reasonCode represents the reasonCode for the event.
     * @param stackTrace represents the stackTrace of the caused exception.
     */
    fun addMetricEvent(
        event: String,
        operationName: String,
        reasonCode: String,
        stackTrace: String
    ) {
        executor.execute {
            writeMetricEventWithReason(
                event,
                operationName,
                this,
                reasonCode,
                stackTrace
            )
        }
    }

    /**
     * Synchronized so that appends from any other thread cannot interleave the prune, select and
     * write steps.
     */
    @Synchronized
    private fun appendToActiveFile(eventRecord: String) {
        val fileNames = eventWriter.getFileNames("MetricEvent")
        LogFileCleaner.clean(
            fileNames,
            eventWriter,
            30,
            "MetricEvent"
        )
        val activeFileName = findActiveFileName(fileNames)
        writeAndSchedulePublish(activeFileName, eventRecord)
    }

    private fun writeAndSchedulePublish(activeFileName: String, eventRecord: String) {
        eventWriter.write(
            activeFileName,
            eventRecord,
            "MetricEvent",
        )

        // Once the active .tmp file reaches 2000 bytes it is turned into a .log file
        val activeFile = File(eventWriter.directory, activeFileName)
        // The size check comes after the write, so a file can pass 2000 bytes by up to one record:
        // at 1990 bytes, a 50-byte line leaves it at 2040 and it is converted.
        if (activeFile.length() >= 2000L) {
            LogFileCleaner.convertToLogFile(
                eventWriter,
                activeFileName,
                "MetricEvent"
            )
        }

        val request = eventPublisher.createOneTimeWorkRequest(
            EventsPublisherWorker::class.java,
            "MetricEvent"
        ).setInitialDelay(5, TimeUnit.MINUTES).build()

        val workManager = eventPublisher.workManager
        // Because REPLACE drops a pending request, each new event restarts the five-minute delay.
        // A steady stream of events every minute keeps pushing the publish back until events
        // pause.
        workManager.enqueueUniqueWork(
            "MetricEventsRecordsPublisherWorker",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    private fun findActiveFileName(fileNames: List<String>): String {
        val currentTime = Timestamp(System.currentTimeMillis())
        // The first qualifying name in the order returned by getFileNames wins.
        fileNames.forEach { fileName ->
            val fileCreationTime = eventWriter.getLastModified(fileName, "MetricEvent")
            // A .tmp file stays active for 240000 ms
            if (fileName.contains(".tmp")
                && currentTime.time - fileCreationTime < 240000L
            ) {
                return fileName
            }
        }

        // Create a new active file
        val newFileName = "MetricEvent-${Timestamp(System.currentTimeMillis())}.tmp"
        return newFileName
    }

    private fun writeMetricEvent(
        event: String,
        operationName: String,
        logger: KuberMetricEventsLogger
    ) {
        try {
            val metricEvent = JSONObject()
            metricEvent.put("event", event)
            metricEvent.put("operation", operationName)
            metricEvent.put("sessionId", logger.sessionId)
            metricEvent.put("stitchingId", logger.stitchingId)
            metricEvent.put("timestamp", Timestamp(System.currentTimeMillis()).toString())

            // The trailing newline keeps one JSON object per line, matching the crash file format.
            logger.appendToActiveFile("$metricEvent\n")
        } catch (e: Exception) {
            // Failures while recording a metric event are swallowed
        }
    }

    private fun writeMetricEventWithReason(
        event: String,
        operationName: String,
        logger: KuberMetricEventsLogger,
        reasonCode: String,
        stackTrace: String
    ) {
        try {
            val metricEvent = JSONObject()
            metricEvent.put("event", event)
            metricEvent.put("operation", operationName)
            metricEvent.put("sessionId", logger.sessionId)
            metricEvent.put("stitchingId", logger.stitchingId)
            metricEvent.put("timestamp", Timestamp(System.currentTimeMillis()).toString())
            // Reason code and stack trace are added as two extra fields on top of the fields that
            // writeMetricEvent sets.
            metricEvent.put("reasonCode", reasonCode)
            metricEvent.put("stackTrace", stackTrace)

            logger.appendToActiveFile("$metricEvent\n")
        } catch (e: Exception) {
            // Failures while recording a metric event are swallowed
        }
    }
}
