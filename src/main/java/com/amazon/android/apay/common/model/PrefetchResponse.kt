package com.amazon.android.apay.common.model

import com.google.gson.annotations.SerializedName

/**
 *  @param responseValue :Response from the Amazon App for the preFetch request
 *  @param responseCode : Response code from the Amazon App for the preFetch request.
 *  @param responseDetails	: Response details from the Amazon App for the preFetch request.
*/

data class PrefetchResponse(
    @SerializedName("responseValue")
    val responseValue: Boolean,
    @SerializedName("responseCode")
    val responseCode: Int,
    @SerializedName("responseDetails")
    val responseDetails: String
)
