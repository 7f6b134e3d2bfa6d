/*
 * Tests EventsPublisherWorker, which uploads MetricEvent files from EventFileStore and deletes the
 * ones it sent. A separate Java program, MetricsReceiver.java, is started as the upload target and
 * writes what it receives to a temporary file, which the test then reads. Files are written with
 * chosen ages: a .log file and a .tmp file idle for five minutes are sent, while a .tmp file
 * written just now stays. When nothing is listening, the worker still reports success and keeps
 * the file for a later run.
 */
package com.amazon.apay.instrumentationlib

import android.app.Application
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.amazon.apay.instrumentationlib.model.ClientSdkData
import com.amazon.apay.instrumentationlib.publisher.EventPublisher
import com.amazon.apay.instrumentationlib.worker.EventsPublisherWorker
import com.amazon.apay.instrumentationlib.writer.EventFileStore
import com.amazon.apay.testing.initTestWorkManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The worker uploads to its own URL; the test JVM resolves that host to this machine and trusts
 * the metrics stand-in (pom: surefire argLine), which runs as its own program on port 443.
 */
@RunWith(RobolectricTestRunner::class)
class EventsPublisherWorkerTest {
    private lateinit var app: Application
    private lateinit var store: EventFileStore
    /**
     * createTempFile followed by delete reserves a unique path that does not yet exist, for the
     * receiver to create.
     */
    private val received = File.createTempFile("metrics-received", ".txt").apply { delete() }
    /**
     * Stays null when a test never starts the receiver, and stopReceiver then does nothing.
     */
    private var receiver: Process? = null

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        initTestWorkManager(app)
        store = EventFileStore(app)
    }

    @After
    fun stopReceiver() {
        // destroy followed by waitFor makes sure the receiver process has ended before the next
        // test runs.
        receiver?.destroy()
        receiver?.waitFor()
    }

    private fun startReceiver() {
        // Uses the JVM that runs the tests to launch the receiver straight from its source file.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // stderr is merged into stdout, so a startup error appears as the first line and ends up
        // in the assertion message.
        val process = ProcessBuilder(java, "stubs/metrics-service/MetricsReceiver.java", received.path)
            .redirectErrorStream(true).start()
        receiver = process
        // readLine blocks until the receiver prints its first line, so no upload can start before
        // it is listening.
        val line = process.inputStream.bufferedReader().readLine()
        assertTrue("receiver did not start: $line", line != null && line.startsWith("metrics receiver listening"))
    }

    private fun runWorker(): WorkInfo {
        // client-7 and sdk-name come back in the upload header as clientId and clientSdkName.
        val request = EventPublisher(ClientSdkData("client-7", app, "sdk-name", "sdk-1.0", "{\"MerchantId\":\"M1\"}"))
            .createOneTimeWorkRequest(EventsPublisherWorker::class.java, "MetricEvent").build()
        val workManager = WorkManager.getInstance(app)
        // The synchronous executor runs the worker here, so the WorkInfo read next holds its final
        // state.
        workManager.enqueue(request).result.get()
        return workManager.getWorkInfoById(request.id).get()
    }

    private fun writeEvents(fileName: String, event: String, ageMillis: Long) {
        store.appendToFile(fileName, JSONObject().put("event", event).toString() + "\n", "MetricEvent")
        // Backdates the file's last-modified time by ageMillis; the worker's choice of files to
        // send depends on it.
        store.getFileInfo(fileName, "MetricEvent").setLastModified(System.currentTimeMillis() - ageMillis)
    }

    @Test
    fun readyFilesReachTheServiceDecryptedAndAreThenDeleted() {
        startReceiver()
        writeEvents("MetricEvent-a.log", "FullFile", 0)
        // Five minutes without a change is enough for a .tmp file to be sent.
        writeEvents("MetricEvent-b.tmp", "IdleFile", TimeUnit.MINUTES.toMillis(5))
        // A .tmp file written just now is still active and must not be sent.
        writeEvents("MetricEvent-c.tmp", "ActiveFile", 0)

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)

        val text = received.readText()
        assertTrue(text.contains("\"event\":\"FullFile\"") && text.contains("\"event\":\"IdleFile\""))
        assertTrue(!text.contains("ActiveFile"))
        // The upload carries a header line, beginning {"appId", ahead of the event lines.
        val header = JSONObject(text.lines().first { it.startsWith("{\"appId\"") })
        assertEquals("client-7", header.getString("clientId"))
        assertEquals("sdk-name", header.getString("clientSdkName"))
        // Sent files are deleted, so only the active .tmp file remains.
        assertEquals(listOf("MetricEvent-c.tmp"), store.getFileList("MetricEvent"))
    }

    @Test
    fun aFileIsKeptForALaterRunWhenTheServiceCannotBeReached() {
        // No receiver is started, so the upload cannot connect.
        writeEvents("MetricEvent-a.log", "FullFile", 0)
        // The worker still succeeds and leaves the file in place for its next run.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(listOf("MetricEvent-a.log"), store.getFileList("MetricEvent"))
    }
}
