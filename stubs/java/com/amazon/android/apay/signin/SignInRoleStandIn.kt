/*
 * Stand-in for the separate sign-in library, which a merchant's app adds and names to the API with
 * the string resource ApaySDKAuthRole (stubs/res/values/strings.xml). The sign-in service itself is
 * not rebuilt: the authorization intent carries the request to the sign-in screen, startAuth starts
 * it for a result, and signOut reports success.
 */
package com.amazon.android.apay.signin

import android.app.Activity
import android.content.Intent
import com.amazon.android.apay.common.internal.roles.SDKAuthRole
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayAuthorizationRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayCallback

internal class SignInRoleStandIn : SDKAuthRole {

    override fun startAuth(
        additionalAuthScopes: List<String>?,
        clientId: String,
        codeChallenge: String,
        activity: Activity,
        launchCode: Int
    ) {
        val request = AmazonPayAuthorizationRequest(clientId, codeChallenge, additionalAuthScopes)
        activity.startActivityForResult(getAuthorizationIntent(request, activity), launchCode)
    }

    override fun getAuthorizationIntent(request: AmazonPayAuthorizationRequest, activity: Activity): Intent =
        Intent(AUTHORIZE).setPackage(activity.packageName)
            .putExtra(CLIENT_ID, request.clientId)
            .putExtra(CODE_CHALLENGE, request.codeChallenge)
            .putStringArrayListExtra(SCOPES, ArrayList(request.additionalAuthScopes.orEmpty()))

    override fun signOut(clientId: String, activity: Activity, callback: AmazonPayCallback) {
        callback.onSuccess()
    }

    companion object {
        const val AUTHORIZE = "com.amazon.android.apay.signin.AUTHORIZE"
        const val CLIENT_ID = "CLIENT_ID"
        const val CODE_CHALLENGE = "CODE_CHALLENGE"
        const val SCOPES = "ADDITIONAL_AUTH_SCOPES"
    }
}
