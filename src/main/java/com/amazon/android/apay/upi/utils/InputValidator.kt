/*
 * Checks caller input before use. requireNotNull returns the value or throws with the variable
 * name. validatePayUrl accepts only a URL whose scheme is upi in any letter case, and logs a
 * failure metric before throwing.
 */
package com.amazon.android.apay.upi.utils

import android.content.Context
import com.amazon.android.apay.common.model.constant.ResponseCode
import java.net.URI

internal object InputValidator {

    @Throws(IllegalArgumentException::class)
    fun <T : Any> requireNotNull(value: T?, varName: String?): T {
        require(value != null) { "$varName cannot be null" }
        return value
    }

    @Throws(IllegalArgumentException::class)
    fun validatePayUrl(paymentUrl: String?, context: Context) {
        try {
            require("upi".equals(URI(paymentUrl).scheme, ignoreCase = true))
        } catch (exception: Exception) {
            AnalyticsUtils.logMetricEvent(
                "validatePayUrlException",
                "Validation",
                context,
                responseCode = ResponseCode.BAD_REQUEST.responseCode.toString(),
                metricCustomInformation = exception.stackTraceToString()
            )
            throw IllegalArgumentException("The supplied paymentUrl is invalid", exception)
        }
    }
}
