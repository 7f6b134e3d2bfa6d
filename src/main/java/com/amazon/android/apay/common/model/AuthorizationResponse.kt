/*
 * Gson-mapped authorization result carrying a status and auth code, plus an optional client ID and
 * redirect URL.
 */
package com.amazon.android.apay.common.model

import com.amazon.android.apay.common.model.constant.AuthResponseStatus
import com.google.gson.annotations.SerializedName

data class AuthorizationResponse(
    @SerializedName("status") val status: AuthResponseStatus,
    @SerializedName("authCode") val authCode: String,
    @SerializedName("lwaClientId") val lwaClientId: String?,
    @SerializedName("redirectUrl") val redirectUrl: String?
)
