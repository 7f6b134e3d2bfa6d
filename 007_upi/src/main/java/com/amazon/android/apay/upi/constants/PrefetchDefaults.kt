package com.amazon.android.apay.upi.constants

import com.amazon.android.apay.common.model.PrefetchResponse
import com.amazon.android.apay.common.model.constant.ResponseCode

/**
 * Shared failure responses. Each has status false and takes its code and details from a single
 * ResponseCode entry.
 */
object PrefetchDefaults {
    /**
     * Also the starting value in fetchPrefetchResponse and requestFromMShop, returned when no
     * reply replaces it.
     */
    val featureNotEnabledResponse = PrefetchResponse(
            status = false,
            responseCode = ResponseCode.FEATURE_NOT_ENABLED.responseCode,
            responseValue = ResponseCode.FEATURE_NOT_ENABLED.details
    )

    val appNotFoundResponse = PrefetchResponse(
            status = false,
            responseCode = ResponseCode.APP_NOT_FOUND.responseCode,
            responseValue = ResponseCode.APP_NOT_FOUND.details
    )

    private val appNotUpdatedResponse = PrefetchResponse(
            status = false,
            responseCode = ResponseCode.APP_NOT_UPDATED.responseCode,
            responseValue = ResponseCode.APP_NOT_UPDATED.details
    )
}
