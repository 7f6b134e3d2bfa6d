package com.amazon.apay.commonlib

import android.app.Activity
import com.amazon.android.apay.upi.exception.UncaughtExceptionReporter
import com.amazon.apay.commonlib.exception.ApayUncaughtExceptionHandler
import com.amazon.apay.commonlib.utils.InstrumentUtil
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
    private val previousHandler = Thread.UncaughtExceptionHandler { _, e -> handedOn += e }
    private val boom = IllegalStateException("boom")

    @Before
    fun setUp() {
        initTestWorkManager(activity)
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    private fun recordedCrash(): JSONObject {
        val store = EventFileStore(activity)
        return JSONObject(store.readFile(store.getFileList("CrashEvent").single(), "CrashEvent"))
    }

    @Test
    fun theUpiReporterRecordsTheCrashAndHandsItOn() {
        CrashEventsLogger.clear()
        val reporter = UncaughtExceptionReporter(activity)
        Thread.setDefaultUncaughtExceptionHandler(reporter)
        reporter.uncaughtException(Thread.currentThread(), boom)
        assertTrue(recordedCrash().getString("stackTrace").contains("IllegalStateException: boom"))
        assertEquals(listOf<Throwable>(boom), handedOn)
    }

    @Test
    fun theSdkHandlerRecordsTheCrashFinishesTheActivityAndPutsThePreviousHandlerBack() {
        InstrumentUtil.init(activity, "M1")
        val handler = ApayUncaughtExceptionHandler(activity, "stitch-3")
        Thread.setDefaultUncaughtExceptionHandler(handler)
        handler.uncaughtException(Thread.currentThread(), boom)
        val crash = recordedCrash()
        assertEquals("stitch-3", crash.getString("stitchingId"))
        assertTrue(crash.getString("stackTrace").contains("IllegalStateException: boom"))
        assertTrue(activity.isFinishing)
        assertEquals(listOf<Throwable>(boom), handedOn)
        assertSame(previousHandler, Thread.getDefaultUncaughtExceptionHandler())
    }
}
