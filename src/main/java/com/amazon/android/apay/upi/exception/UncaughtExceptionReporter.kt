package com.amazon.android.apay.upi.exception

import android.content.Context
import android.provider.Settings
import com.amazon.apay.instrumentationlib.logger.CrashEventsLogger
import com.amazon.apay.instrumentationlib.model.ClientSdkData
import org.json.JSONObject

/**
 * Logs an uncaught crash through CrashEventsLogger, then passes the throwable to the handler that
 * was the default before this one.
 */
class UncaughtExceptionReporter(private val context: Context) :
        Thread.UncaughtExceptionHandler {
    /**
     * Read at construction, so installing this reporter as the default keeps the previous handler
     * reachable.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? =
            Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val devId = "YOUR_DEV_ID"
            val packageName = "com.amazon.android.apay.upi"
            val version = "D.1.0.0"
            val metaData = JSONObject()
            val device = try {
                Settings.Secure.getString(
                        context.contentResolver,
                        Settings.Secure.ANDROID_ID
                )
            } catch (e: Exception) {
                // If the device id cannot be read, the crash event is logged without it
                null
            }
            // The device id goes into the metadata only when it could be read.
            if (device != null) {
                metaData.put(
                        "deviceUniqueIdentification",
                        device
                )
            }
            val clientSdkData =
                    ClientSdkData(devId, context, packageName, version, metaData.toString())
            CrashEventsLogger.getInstance(clientSdkData).logCrashEvent(throwable)
        } catch (e: Exception) {
            // Failures while logging the crash are ignored
        } finally {
            // Continue on with the old crash reporting if we have one
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
