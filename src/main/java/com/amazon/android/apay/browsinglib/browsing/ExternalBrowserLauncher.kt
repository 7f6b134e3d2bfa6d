/*
 * Opens a URL with an implicit ACTION_VIEW intent so that any installed browser can handle it,
 * passing the SDK headers as an extras bundle. Any failure, such as no activity resolving the
 * intent, is wrapped in an APayException with the original cause attached.
 */
package com.amazon.android.apay.browsinglib.browsing

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.amazon.android.apay.common.exception.APayException

/**
 * Launches Url in an external browser
 *
 *
 */
class ExternalBrowserLauncher(private val context: Context) : UrlLauncher {

    /**
     * Launch Url in chrome/default browser using Implicit Intent
     * @param url
     * @param request
     */
    override fun launchUrl(url: String, request: BrowsingRequest) {
        try {
            val browserIntent = buildIntent(url, request)
            context.startActivity(browserIntent)
        } catch (error: Exception) {
            throw APayException(
                APayException.ExceptionType.BROWSING_EXPERIENCE_ERROR,
                "Unable to launch url on external browser",
                error
            )
        }
    }

    private fun buildIntent(url: String, request: BrowsingRequest): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // NEW_TASK lets startActivity run from a Context that is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The application id extra lets a browser that honors it reuse one window for all
            // launches from this app.
            putExtra(
                "com.android.browser.application_id",
                context.packageName + ".amazon.apay"
            )
            putExtra(
                "com.android.browser.headers",
                Bundle().apply {
                    putString("x-amz-sdk-version", "1.0.0")
                    putString("x-amz-sdk-stitching-id", request.stitchingId)
                    putString("x-amz-sdk-request-id", request.stitchingId)
                    putString("x-amz-sdk-client-id", request.clientId)
                })
        }
    }
}
