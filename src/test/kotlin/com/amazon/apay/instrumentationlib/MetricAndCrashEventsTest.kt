/*
 * Tests how InstrumentUtil records events through EventFileStore. Metric events are written on the
 * logger's own thread as JSON lines into a .tmp file under MetricEvent. Crashes go into
 * CrashEvent-<sessionId>.log. A metric file that reaches 2000 bytes becomes a .log and the next
 * event starts a new .tmp, and .log files older than thirty days are removed before the next
 * write. Each kind of write queues unique upload work, named MetricEventsRecordsPublisherWorker or
 * CrashEventsRecordsPublisherWorker. awaitLines polls because metric writes land later than the
 * call that makes them.
 */
package com.amazon.apay.instrumentationlib

import android.app.Application
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.apay.instrumentationlib.model.ClientSdkData
import com.amazon.apay.instrumentationlib.utils.SessionProvider
import com.amazon.apay.instrumentationlib.writer.EventFileStore
import com.amazon.apay.testing.initTestWorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MetricAndCrashEventsTest {
    private lateinit var app: Application
    private lateinit var store: EventFileStore

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        initTestWorkManager(app)
        store = EventFileStore(app)
        // InstrumentUtil is initialised with reset for merchant M1 before every test, so no logger
        // state carries over from an earlier test.
        InstrumentUtil.initWithReset(app, "M1")
    }

    /**
     * .tmp marks the file still being filled; .log marks one that has reached its size limit.
     */
    private fun metricFiles(suffix: String) = store.getFileList("MetricEvent").filter { it.endsWith(suffix) }

    /** Metric events are written on the logger's own thread: wait for the lines to land. */
    private fun awaitLines(count: Int): List<JSONObject> {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // Reads every line of every metric file, so events split between a .log and a .tmp
            // file still count.
            val lines = store.getFileList("MetricEvent").flatMap { store.readFile(it, "MetricEvent").lines() }
                .filter { it.isNotBlank() }
            // Returns as soon as at least count non-blank lines exist, in file-list order, then
            // line order.
            if (lines.size >= count) return lines.map { JSONObject(it) }
            Thread.sleep(20)
        }
        throw AssertionError("fewer than $count metric events written")
    }

    private fun uniqueWork(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /**
     * The session id that the logger stamps on metric events and uses in the crash file name, as
     * the tests assert.
     */
    private val sessionId get() = SessionProvider.getInstance(ClientSdkData("", app, null, null, null)).get()

    @Test
    fun metricEventsAreWrittenAsJsonLinesAndTheirUploadIsQueued() {
        // Three overloads: with a stitching id, then with a reason code and stack trace, then with
        // a context, a reason code and a null stack trace.
        InstrumentUtil.addMetricEvent("OnCreateCalled", "BrowsingActivity", "stitch-1")
        InstrumentUtil.addMetricEvent("Error", "Op", "420", "trace")
        InstrumentUtil.addMetricEvent("NoReason", "Op", app, "420", null)
        // All three events go into one file, so the destructured lines are in the order the events
        // were logged.
        val (first, second, third) = awaitLines(3)

        // The three events share a single .tmp file.
        assertEquals(1, metricFiles(".tmp").size)
        assertEquals("OnCreateCalled", first.getString("event"))
        assertEquals("BrowsingActivity", first.getString("operation"))
        assertEquals("stitch-1", first.getString("stitchingId"))
        assertEquals(sessionId, first.getString("sessionId"))
        assertTrue(first.has("timestamp"))
        // A field without a value is left out, not written as null.
        assertFalse(first.has("reasonCode"))
        assertEquals("420", second.getString("reasonCode"))
        assertEquals("trace", second.getString("stackTrace"))
        assertFalse(second.has("stitchingId"))
        // Although this call passed "420", with a null stack trace neither reasonCode nor
        // stackTrace is written.
        assertFalse(third.has("reasonCode") || third.has("stackTrace"))

        // queued with its delay: still waiting, not run
        val work = uniqueWork("MetricEventsRecordsPublisherWorker").single()
        // The test WorkManager leaves delayed work ENQUEUED until its delay is met, so the upload
        // has not run.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
    }

    @Test
    fun aFileThatReaches2000BytesBecomesALogAndTheNextEventStartsANewFile() {
        // A 2000-character stack trace brings the file to the 2000-byte limit with a single event.
        InstrumentUtil.addMetricEvent("Big", "Op", "500", "x".repeat(2000))
        awaitLines(1)
        // This event must open a new .tmp file, because the full one has become the single .log.
        InstrumentUtil.addMetricEvent("Next", "Op")
        awaitLines(2)
        assertEquals(1, metricFiles(".log").size)
        assertEquals(1, metricFiles(".tmp").size)
        assertEquals("Next", JSONObject(store.readFile(metricFiles(".tmp").single(), "MetricEvent").trim()).getString("event"))
    }

    @Test
    fun filesOlderThanThirtyDaysArePrunedBeforeTheNextWrite() {
        val now = System.currentTimeMillis()
        // Empty files with backdated times: 31 days is past the limit and 29 days is not.
        store.appendToFile("MetricEvent-old.log", "", "MetricEvent")
        store.getFileInfo("MetricEvent-old.log", "MetricEvent").setLastModified(now - TimeUnit.DAYS.toMillis(31))
        store.appendToFile("MetricEvent-recent.log", "", "MetricEvent")
        store.getFileInfo("MetricEvent-recent.log", "MetricEvent").setLastModified(now - TimeUnit.DAYS.toMillis(29))
        // Pruning happens when this write is made, before the event is appended.
        InstrumentUtil.addMetricEvent("Event", "Op")
        awaitLines(1)
        // Only the recent .log survives; the new event went to a .tmp file, which this filter does
        // not count.
        assertEquals(listOf("MetricEvent-recent.log"), metricFiles(".log"))
    }

    @Test
    fun crashesAreWrittenToTheSessionsCrashFileAndTheirUploadIsQueued() {
        InstrumentUtil.logCrashEvents(IllegalStateException("boom"), "stitch-9")
        InstrumentUtil.logCrashEvents(IllegalArgumentException("again"), "stitch-9")
        val fileName = "CrashEvent-$sessionId.log"
        // Both crashes share one file, whose name comes from the session id, not from the
        // stitching id or the exception.
        assertEquals(listOf(fileName), store.getFileList("CrashEvent"))
        // one JSON record a line
        val (crash, second) = store.readFile(fileName, "CrashEvent").lines().filter { it.isNotBlank() }.map { JSONObject(it) }
        // The two parsed lines are the two crashes, in the order they were logged.
        assertEquals("stitch-9", crash.getString("stitchingId"))
        assertTrue(crash.getString("stackTrace").contains("IllegalStateException: boom"))
        assertTrue(second.getString("stackTrace").contains("IllegalArgumentException: again"))
        // Because the work is unique, two crashes still give one entry under this name.
        assertEquals(1, uniqueWork("CrashEventsRecordsPublisherWorker").size)
    }
}
