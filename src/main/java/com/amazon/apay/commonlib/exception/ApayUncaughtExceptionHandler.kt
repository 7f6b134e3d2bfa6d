/*
 * Records a crash metric and crash log under the stitching id and finishes the held activity. It
 * then restores and calls the default handler that was installed when this object was built.
 */
package com.amazon.apay.commonlib.exception

import android.app.Activity
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil

class ApayUncaughtExceptionHandler(
    var activity: Activity? = null,
    var stitchingId: String? = null
) : Thread.UncaughtExceptionHandler {
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    fun getPrevDefaultExceptionHandler(): Thread.UncaughtExceptionHandler? = defaultHandler

    /**
     * Lets go of the activity, which this handler no longer finishes.
     */
    fun tearDown() {
        activity = null
    }
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            InstrumentUtil.addMetricEvent(event = "CrashOccurred", operationName = "BusinessMetrics", stitchingId = stitchingId)
            InstrumentUtil.logCrashEvents(throwable = throwable , stitchingId = stitchingId)
            activity?.finish()
        } catch (e: Exception) {
        } finally {
            // Exceptions from reporting are swallowed above, so delegation still happens. If no
            // handler existed before, nothing further runs after reporting.
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
            defaultHandler?.uncaughtException(thread, throwable) // Invoke the default handler to complete the flow
        }
    }
}
