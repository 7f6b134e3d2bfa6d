/*
 * Contract for starting authorization from an Activity with a code challenge and launchCode,
 * returning a response object.
 */
package com.amazon.android.apay.common.resource

import android.app.Activity
import com.amazon.android.apay.common.model.AmazonAuthorizationResponse

interface Authorize {

    fun startAuthorize(
        activity: Activity,
        codeChallenge: String,
        launchCode: Int
    ): AmazonAuthorizationResponse

    /**
     * The result goes to callback, not a return value.
     */
    fun signOut(clientId: String, callback: AmazonPayCallback)
}
