/*
 * Tests two uncaught-exception handlers: UncaughtExceptionReporter, and the one that
 * BrowsingActivity installs. Each handler writes a CrashEvent record, which recordedCrash reads
 * back through EventFileStore. Each then hands the throwable to the default handler that was in
 * place before, here previousHandler, which only collects into handedOn. setUp installs
 * previousHandler and restoreHandler clears the default afterwards, so no handler leaks into other
 * tests. The browsing screen's handler also finishes the screen, and it puts previousHandler back
 * when the screen is destroyed.
 */
package com.amazon.apay.commonlib

import android.app.Activity
import android.content.Intent
import com.amazon.android.amazonpay.api.AmazonPay
import com.amazon.android.apay.commonlibrary.browsinglib.activity.BrowsingActivity
import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest
import com.amazon.android.apay.upi.exception.UncaughtExceptionReporter
import com.amazon.apay.instrumentationlib.logger.CrashEventsLogger
import com.amazon.apay.instrumentationlib.writer.EventFileStore
import com.amazon.apay.testing.initTestWorkManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashHandlersTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val handedOn = mutableListOf<Throwable>()
    /**
     * Collecting instead of terminating means a crash handed on never ends the test JVM.
     */
    private val previousHandler = Thread.UncaughtExceptionHandler { _, e -> handedOn += e }
    private val boom = IllegalStateException("boom")

    @Before
    fun setUp() {
        // Any work enqueued while a crash is recorded goes to a test WorkManager, which runs it on
        // the enqueuing thread.
        initTestWorkManager(activity)
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    private fun recordedCrash(): JSONObject {
        val store = EventFileStore(activity)
        // single() fails unless exactly one CrashEvent file exists. The file's text is parsed as
        // one JSON object, which works while only one crash has been recorded.
        return JSONObject(store.readFile(store.getFileList("CrashEvent").single(), "CrashEvent"))
    }

    @Test
    fun theUpiReporterRecordsTheCrashAndHandsItOn() {
        // CrashEventsLogger is reached statically, so it is cleared before this test records
        // anything.
        CrashEventsLogger.clear()
        val reporter = UncaughtExceptionReporter(activity)
        Thread.setDefaultUncaughtExceptionHandler(reporter)
        // Called directly rather than by throwing, so the test thread survives to check the
        // result.
        reporter.uncaughtException(Thread.currentThread(), boom)
        assertTrue(recordedCrash().getString("stackTrace").contains("IllegalStateException: boom"))
        assertEquals(listOf<Throwable>(boom), handedOn)
    }

    @Test
    fun theJavaScreensHandlerRecordsTheCrashFinishesTheScreenAndPutsThePreviousHandlerBack() {
        // Initialised with the same merchant id that the browsing request carries.
        AmazonPay.init("MERCHANT-J", activity)
        val request = BrowsingRequest("https://pay.example/checkout", "MERCHANT-J", "stitch-J3", "#123456")
        val screen = Robolectric.buildActivity(BrowsingActivity::class.java,
            Intent(activity, BrowsingActivity::class.java).putExtra("BrowsingActivityRequest", request)).setup()
        val crash = IllegalStateException("crash on the pay screen J3")
        // Thrown on a new thread so it reaches the default handler, which by now is the screen's;
        // join waits until that handler has finished.
        Thread { throw crash }.apply { start(); join() }
        val recorded = recordedCrash()
        assertEquals("stitch-J3", recorded.getString("stitchingId"))
        assertTrue(recorded.getString("stackTrace").contains("IllegalStateException: crash on the pay screen J3"))
        assertTrue(screen.get().isFinishing)
        assertEquals(listOf<Throwable>(crash), handedOn)
        // Destroying the screen is what restores the previous handler, which the next line checks.
        screen.destroy()
        assertSame(previousHandler, Thread.getDefaultUncaughtExceptionHandler())
    }
}
