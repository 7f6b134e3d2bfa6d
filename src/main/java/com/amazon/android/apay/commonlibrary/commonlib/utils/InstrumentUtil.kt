package com.amazon.android.apay.commonlibrary.commonlib.utils

import android.content.Context
import com.amazon.apay.instrumentationlib.logger.CrashEventsLogger
import com.amazon.apay.instrumentationlib.logger.KuberMetricEventsLogger
import com.amazon.apay.instrumentationlib.model.ClientSdkData
import org.json.JSONObject

object InstrumentUtil {
    /**
     * Both stay null until init runs. Until then the overloads without a Context drop their
     * events.
     */
    var metricLogger: KuberMetricEventsLogger? = null
    var crashLogger: CrashEventsLogger? = null

    @JvmStatic
    fun init(context: Context, merchantId: String) {
        metricLogger = KuberMetricEventsLogger.getInstance(
            buildClientSdkData(context, merchantId)
        )

        // Builds a second ClientSdkData rather than sharing the first.
        crashLogger = CrashEventsLogger(buildClientSdkData(context, merchantId))
    }

    @JvmStatic
    fun initWithReset(context: Context, merchantId: String) {
        // Both logger classes are cleared before init builds them again with the given merchant
        // id.
        KuberMetricEventsLogger.clear()
        CrashEventsLogger.clear()
        init(context, merchantId)
    }

    @JvmStatic
    fun addMetricEvent(
        event: String,
        operationName: String,
        context: Context,
        reasonCode: String? = null,
        stackTrace: String? = null
    ) {
        // Works without init, but builds its data with no merchant id, so appData is null.
        val kuberMetricEventsLogger = KuberMetricEventsLogger.getInstance(buildClientSdkData(context, null))
        // Reason and stack trace are sent only when both are non-empty. If either is missing, both
        // are dropped.
        if (!reasonCode.isNullOrEmpty() && !stackTrace.isNullOrEmpty())
            kuberMetricEventsLogger.addMetricEvent(event, operationName, reasonCode, stackTrace)
        else
            kuberMetricEventsLogger.addMetricEvent(event, operationName)
    }

    /**
     * Log metric kuber events
     *
     * @param event         The name of the metric event
     * @param operationName Name of the operation
     * @param stitchingId   Stitching id to stitch the mobile events with server side events
     */
    @JvmStatic
    fun addMetricEvent(event: String, operationName: String, stitchingId: String? = null) {
      metricLogger?.addMetricEvent(event, operationName, stitchingId)
    }

    /**
     * Log error kuber events
     *
     * @param event         The name of the error metric event
     * @param operationName Name of the operation
     * @param reasonCode    Reason of the error
     * @param stackTrace    Stack trace of the error
     * @param stitchingId   Stitching id to stitch the mobile events with server side events
     */
    @JvmStatic
    fun addMetricEvent(event: String, operationName: String, reasonCode: String, stackTrace: String,  stitchingId: String? = null) {
        metricLogger?.addMetricEvent(event, operationName, reasonCode, stackTrace, stitchingId)
    }

    /**
     * Log crash errors
     *
     * @param throwable     Exception with the stack trace of the crash
     * @param stitchingId   Stitching id to stitch the mobile events with server side events
     */
    fun logCrashEvents(throwable: Throwable, stitchingId: String? = null) {
        crashLogger?.logCrashEvent(throwable, stitchingId)
    }

    fun buildClientSdkData(context: Context, merchantId: String?) : ClientSdkData {
        return  ClientSdkData(
            clientId = "YOUR_CLIENT_ID",
            context = context,
            appName = "com.amazon.android.apay.commonlibrary",
            appVersion = "L.1.3.5",
            appMetadata = merchantId?.let { JSONObject().apply {
                // With merchantId "M1", appData becomes {"MerchantId":"M1"}. A null merchantId
                // gives null appData.
                put("MerchantId",it)
            }.toString()
        })
    }
}
