package com.amazon.android.apay.common.model

import com.google.gson.annotations.SerializedName

/**
 * @param status :Result authorization or sign out operation
 * @param authCode :Amazon auth code
 * @param redirectUrl : Redirect url is an informational which can be used for future reference.
 * @param lwaClientId	: Amazon Login With Amazon client Id used by the Amazon App to complete the flow.
*/
data class AmazonAuthorizationResponse(
    @SerializedName("status")
    val status: String,
    @SerializedName("authCode")
    val authCode: String,
    @SerializedName("lwaClientId")
    val lwaClientId: String?,
    @SerializedName("redirectUrl")
    val redirectUrl: String?
)
