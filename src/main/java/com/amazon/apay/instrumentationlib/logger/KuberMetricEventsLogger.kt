/*
 * Records metric events as JSON lines in rolling files on disk and schedules their upload. Callers
 * share one instance obtained through getInstance, and each addMetricEvent call queues a job on a
 * single background thread that builds a JSON object from the event, operation, session id,
 * optional stitching id and a timestamp. appendLine then prunes old files, reuses a recent .tmp
 * file or names a new one, and appends the line. It renames the file to .log once it reaches 2000
 * bytes and asks the publisher to schedule EventsPublisherWorker for the MetricEvent type.
 */
package com.amazon.apay.instrumentationlib.logger

import com.amazon.apay.instrumentationlib.model.ClientSdkData
import com.amazon.apay.instrumentationlib.publisher.EventPublisher
import com.amazon.apay.instrumentationlib.utils.FileCleaner
import com.amazon.apay.instrumentationlib.utils.SessionProvider
import com.amazon.apay.instrumentationlib.utils.SingletonHolder
import com.amazon.apay.instrumentationlib.worker.EventsPublisherWorker
import com.amazon.apay.instrumentationlib.writer.EventFileStore
import java.sql.Timestamp
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class KuberMetricEventsLogger(clientSdkData : ClientSdkData) {
    private val logTag = KuberMetricEventsLogger::class.java.simpleName
    /**
     * One worker thread runs all writes in the order they were submitted, off the caller's thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Read once at construction, so every event logged through this instance carries the same
     * session id.
     */
    private val sessionId: String = SessionProvider.getInstance(clientSdkData).get()

    private val fileStore: EventFileStore = EventFileStore(clientSdkData.context)
    private val publisher = EventPublisher(clientSdkData)
    private val logger: Logger = LoggerFactory.getLogger(KuberMetricEventsLogger::class.java)

    /**
     * Through SingletonHolder, the first getInstance call builds the logger from its ClientSdkData
     * and later calls return that object, ignoring their argument.
     */
    companion object : SingletonHolder<KuberMetricEventsLogger,ClientSdkData>(::KuberMetricEventsLogger){
        // Runs on the executor thread, so any failure in building or writing is only logged and
        // never reaches the caller.
        private fun writeEvent(event: String, operation: String, kuberAndroidMetricEventsLogger: KuberMetricEventsLogger, stitchingId: String?) {
            try {
                val jsonPayload = JSONObject()
                jsonPayload.put("event", event)
                jsonPayload.put("operation", operation)
                jsonPayload.put("sessionId", kuberAndroidMetricEventsLogger.sessionId)
                // The stitchingId key is left out entirely when no id is given, rather than
                // written as null.
                if (stitchingId != null) {
                    jsonPayload.put("stitchingId", stitchingId)
                }
                val instant = Timestamp(System.currentTimeMillis())
                // java.sql.Timestamp.toString gives the local time in JDBC escape form, with
                // fractional seconds.
                jsonPayload.put("timestamp", instant.toString())
                kuberAndroidMetricEventsLogger.logger.debug("received metrics with operation: $operation and event : $event")
                // JSONObject.toString yields a single line, so the added newline makes each event
                // exactly one line of the file.
                kuberAndroidMetricEventsLogger.appendLine(jsonPayload.toString() + "\n")
            } catch (e: Exception) {
                kuberAndroidMetricEventsLogger.logger.error("Exception occurred while adding metric event: $event in KuberAndroidSDkInstrumentationLib: . Swallowing it. $e. Caused by: ${e.cause}")
            }
        }

        // Same record as writeEvent plus reasonCode and stackTrace; JSON escaping keeps a
        // multi-line stack trace on one line.
        private fun writeEventWithReason(event: String, operation: String, kuberAndroidMetricEventsLogger: KuberMetricEventsLogger, stitchingId: String?, reasonCode : String, stackTrace : String) {
            try {
                val jsonPayload = JSONObject()
                jsonPayload.put("event", event)
                jsonPayload.put("operation", operation)
                jsonPayload.put("sessionId", kuberAndroidMetricEventsLogger.sessionId)
                if (stitchingId != null) {
                    jsonPayload.put("stitchingId", stitchingId)
                }
                val instant = Timestamp(System.currentTimeMillis())
                jsonPayload.put("timestamp", instant.toString())
                jsonPayload.put("reasonCode", reasonCode)
                jsonPayload.put("stackTrace", stackTrace)
                kuberAndroidMetricEventsLogger.logger.debug("received metrics with operation: $operation and event : $event, reasonCode: $reasonCode, stackTrace: $stackTrace")
                kuberAndroidMetricEventsLogger.appendLine(jsonPayload.toString() + "\n")
            } catch (e: Exception) {
                kuberAndroidMetricEventsLogger.logger.error("Exception occurred while adding metric event: $event and reasonCode: $reasonCode in KuberAndroidSDkInstrumentationLib: . Swallowing it. $e. Caused by: ${e.cause}")
            }
        }
    }

    /**
     * Returns as soon as the job is queued; the event reaches disk later, on the executor thread.
     */
    fun addMetricEvent(event: String, operationName: String, stitchingId: String? = null) {
        executor.execute { writeEvent(event, operationName, this, stitchingId) }
    }

    /**
     * Overload for failure events; it differs from the one above only by the reason code and stack
     * trace it adds.
     */
    fun addMetricEvent(event: String, operationName: String, reasonCode: String, stackTrace: String, stitchingId: String? = null) {
        executor.execute { writeEventWithReason(event, operationName, this, stitchingId, reasonCode, stackTrace) }
    }

    /**
     * Locks on this instance, so pruning, file choice and append happen as one step per event.
     */
    @Synchronized
    private fun appendLine(content: String) {
        val existingFileList = fileStore.getFileList("MetricEvent")
        FileCleaner.removeOldFiles(existingFileList,fileStore,30, "MetricEvent")
        // The file is chosen from the list read before pruning.
        val fileName = selectActiveFile(existingFileList)
        writeToFile(fileName, content)
    }


    private fun writeToFile(fileName: String, content: String) {
        fileStore.appendToFile(fileName,content, "MetricEvent")
        // The size is checked after the append: for example, 1990 bytes plus a 50-byte line gives
        // 2040, so the file becomes .log and the next event starts a new .tmp file.
        if (fileStore.getFileInfo(fileName, "MetricEvent").length() >= 2000L) {
            logger.error("File size exceeded, converting $fileName from .tmp to .log file")
            FileCleaner.convertTmpToLog(fileStore,fileName, "MetricEvent")
        }
        // schedule worker to upload file
        publisher.publishPayload(EventsPublisherWorker::class.java, "MetricEvent", 5, TimeUnit.MINUTES ,"MetricEventsRecordsPublisherWorker")
    }


    /**
     * Returns the first .tmp file changed less than 240000 ms (4 minutes) ago. One modified 3
     * minutes ago is reused; if none qualifies, a new timestamped name is returned.
     */
    private fun selectActiveFile(fileList: List<String>): String {
        val currentTime = System.currentTimeMillis()
        for (fileName in fileList) {
            val lastModified = fileStore.getLastModified(fileName, "MetricEvent")
            if (fileName.contains(".tmp") && (currentTime - lastModified) < 240000L) {
                logger.error("Found existing active file with fileName: $fileName")
                return fileName
            }
        }
        // If no such file exists, create a new one
        val fileName = "MetricEvent-${Timestamp(System.currentTimeMillis())}.tmp"
        logger.error("Creating new file with fileName: $fileName")
        return fileName
    }
}
