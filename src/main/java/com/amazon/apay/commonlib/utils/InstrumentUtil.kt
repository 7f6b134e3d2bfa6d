/*
 * Gives the common library one place to report metrics and crashes through the instrumentation
 * loggers. init must run first: it stores a metric logger and a crash logger built from the same
 * client data. The overloads without a Context, and logCrashEvents, reach those stored loggers
 * through safe calls, so before init they do nothing. The overload that takes a Context does not
 * depend on init and builds fresh client data with no merchant id on every call.
 */
package com.amazon.apay.commonlib.utils

import android.content.Context
import com.amazon.apay.instrumentationlib.logger.CrashEventsLogger
import com.amazon.apay.instrumentationlib.logger.KuberMetricEventsLogger
import com.amazon.apay.instrumentationlib.model.ClientSdkData
import org.json.JSONObject

object InstrumentUtil {
    private var metricLogger: KuberMetricEventsLogger? = null
    private var crashLogger: CrashEventsLogger? = null

    /**
     * Initializes the metric and crash loggers.
     */
    fun init(context: Context, merchantId: String) {
        // Client data is built separately for each logger, both times from the same context and
        // merchant id.
        metricLogger = KuberMetricEventsLogger.getInstance(buildClientSdkData(context, merchantId))
        crashLogger = CrashEventsLogger(buildClientSdkData(context, merchantId))
    }

    fun addMetricEvent(
        event: String,
        operationName: String,
        context: Context,
        reasonCode: String? = null,
        stackTrace: String? = null
    ) {
        val metricLogger =
            KuberMetricEventsLogger.getInstance(buildClientSdkData(context, null))
        // The four-argument logger call is used only when both values are non-empty; if either is
        // null or empty, e.g. reasonCode set but stackTrace "", the event is logged with neither
        // value.
        if (!reasonCode.isNullOrEmpty() && !stackTrace.isNullOrEmpty()) {
            metricLogger.addMetricEvent(event, operationName, reasonCode, stackTrace)
        } else {
            metricLogger.addMetricEvent(event, operationName)
        }
    }

    /**
     * Adds a metric event to the metric logger.
     */
    fun addMetricEvent(event: String, operationName: String, stitchingId: String? = null) {
        metricLogger?.addMetricEvent(event, operationName, stitchingId = stitchingId)
    }

    /**
     * Adds a metric event to the metric logger.
     */
    fun addMetricEvent(
        event: String,
        operationName: String,
        reasonCode: String,
        stackTrace: String,
        stitchingId: String? = null
    ) {
        metricLogger?.addMetricEvent(event, operationName, reasonCode, stackTrace, stitchingId)
    }

    /**
     * Logs a crash event to the crash logger.
     */
    fun logCrashEvents(throwable: Throwable, stitchingId: String? = null) {
        crashLogger?.logCrashEvent(throwable, stitchingId = stitchingId)
    }

    private fun buildClientSdkData(context: Context, merchantId: String?): ClientSdkData {
        return ClientSdkData(
            clientId = "YOUR_CLIENT_ID",
            context = context,
            appName = "com.amazon.apay.commonlibrary",
            appVersion = "L.1.0.0",
            appMetadata = merchantId?.let {
                // With merchantId "M1" the metadata is the JSON string {"MerchantId":"M1"}; with a
                // null merchantId appMetadata stays null.
                JSONObject().apply { put("MerchantId", merchantId) }.toString()
            }
        )
    }
}
