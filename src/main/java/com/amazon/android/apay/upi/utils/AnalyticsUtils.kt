/*
 * Sends metric events to a logger that is built on every call from client data. logMetricEvent
 * asks buildClientSdkData for a ClientSdkData, gets the logger instance for it and adds the event,
 * with or without a response code and custom information. buildClientSdkData collects a device
 * identifier and, when a payment request is given, three query parameters of its payment URL into
 * a JSON metadata string. No state is kept here between calls.
 */
package com.amazon.android.apay.upi.utils

import android.content.Context
import android.net.Uri
import android.provider.Settings
import com.amazon.android.apay.common.model.AmazonPaymentRequest
import com.amazon.apay.instrumentationlib.logger.KuberMetricEventsLogger
import com.amazon.apay.instrumentationlib.model.ClientSdkData
import org.json.JSONObject

internal object AnalyticsUtils {

    fun logMetricEvent(
        metricName: String,
        operationName: String,
        context: Context,
        amazonPaymentRequest: AmazonPaymentRequest? = null,
        responseCode: String? = null,
        metricCustomInformation: String? = null
    ) {

        // The logger is looked up on each call, so the device id and the payment URL are read
        // again every time an event is logged.
        val metricEventsLogger = KuberMetricEventsLogger.getInstance(
            buildClientSdkData(context = context, amazonPaymentRequest = amazonPaymentRequest)
        )

        // The four-argument form is used only when both extra values are non-empty; if just one of
        // them is supplied, both are dropped and only the name and operation are logged.
        if (!responseCode.isNullOrEmpty() && !metricCustomInformation.isNullOrEmpty()) {
            metricEventsLogger.addMetricEvent(
                metricName,
                operationName,
                responseCode,
                metricCustomInformation
            )
        } else {
            metricEventsLogger.addMetricEvent(
                metricName,
                operationName,
            )
        }
    }

    fun buildClientSdkData(context: Context, amazonPaymentRequest: AmazonPaymentRequest?): ClientSdkData {
        val clientId = "99541bef-5031-48f9-be9e-1c461ea7f7a9"
        val appPackageId = "com.amazon.android.apay.upi"
        val clientVersion = "D.1.0.0"
        // Any failure reading the secure setting gives null, and the device key is then left out
        // of the metadata.
        val deviceId: String? = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (exception: Exception) {
            null
        }
        val metaData = JSONObject()

        deviceId?.let {
            metaData.put("deviceUniqueIdentification", deviceId)
        }
        amazonPaymentRequest?.let {
            // An unparseable URL or a missing parameter gives null. JSONObject.put with a null
            // value removes the key, so a URL with tid but no mc yields metadata with
            // transactionId and no merchantCategory.
            val paymentURI: Uri? = try {
                Uri.parse(it.paymentUrl)
            } catch (exception: Exception) {
                null
            }
            val transactionId = paymentURI?.getQueryParameter("tid")
            val merchantCategoryId = paymentURI?.getQueryParameter("mc")
            val transactionReferenceId = paymentURI?.getQueryParameter("tr")
            metaData.put("transactionId", transactionId)
            metaData.put("merchantCategory", merchantCategoryId)
            metaData.put("transactionReferenceId", transactionReferenceId)
        }

        return ClientSdkData(
            clientId,
            context,
            appPackageId,
            clientVersion,
            metaData.toString()
        )
    }
}
