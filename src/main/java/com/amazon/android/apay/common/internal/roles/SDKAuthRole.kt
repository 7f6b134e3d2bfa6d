package com.amazon.android.apay.common.internal.roles

import android.app.Activity
import android.content.Intent
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayAuthorizationRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayCallback

internal interface SDKAuthRole {

    /**
     * The result is delivered to the activity under launchCode, while signOut reports through a
     * callback.
     */
    fun startAuth(
        additionalAuthScopes: List<String>?,
        clientId: String,
        codeChallenge: String,
        activity: Activity,
        launchCode: Int
    )

    fun getAuthorizationIntent(request: AmazonPayAuthorizationRequest, activity: Activity): Intent

    fun signOut(clientId: String, activity: Activity, callback: AmazonPayCallback)
}
