package com.amazon.android.apay.common.internal.roles

import android.app.Activity
import com.amazon.android.apay.common.model.AmazonAuthorizationResponse
import com.amazon.android.apay.common.resource.AmazonPayCallback

internal interface SDKAuthRole {

    /**
     * The result is returned directly, while signOut reports through a callback.
     */
    fun startAuth(
        clientId: String,
        activity: Activity,
        codeChallenge: String
    ): AmazonAuthorizationResponse

    fun signOut(clientId: String, callback: AmazonPayCallback)
}
