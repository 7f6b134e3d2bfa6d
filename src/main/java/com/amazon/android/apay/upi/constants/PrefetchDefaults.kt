/*
 * Holds prefetch responses for failure cases, each with responseValue false and the code and
 * details taken from the matching ResponseCode entry.
 */
package com.amazon.android.apay.upi.constants

import com.amazon.android.apay.common.model.PrefetchResponse
import com.amazon.android.apay.common.model.constant.ResponseCode

object PrefetchDefaults {
    /**
     * Object properties are built once on first access, so every caller returning this gets the
     * same instance.
     */
    val featureNotEnabledResponse = PrefetchResponse(
            responseValue = false,
            responseCode = ResponseCode.FEATURE_NOT_ENABLED.responseCode,
            responseDetails = ResponseCode.FEATURE_NOT_ENABLED.details
    )

    val appNotFoundResponse = PrefetchResponse(
            responseValue = false,
            responseCode = ResponseCode.APP_NOT_FOUND.responseCode,
            responseDetails = ResponseCode.APP_NOT_FOUND.details
    )

    private val appNotUpdatedResponse = PrefetchResponse(
            responseValue = false,
            responseCode = ResponseCode.APP_NOT_UPDATED.responseCode,
            responseDetails = ResponseCode.APP_NOT_UPDATED.details
    )
}
