/*
 * Launches a URL in a Custom Tab pinned to one browser package, with a toolbar color taken from
 * the request and the SDK headers attached. launchUrl builds the intent through
 * buildCustomTabsIntent and turns any failure into an APayException of type
 * BROWSING_EXPERIENCE_ERROR, which BrowsingLauncher treats as its signal to retry in an external
 * browser.
 */
package com.amazon.android.apay.browsinglib.browsing

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

import com.amazon.android.apay.common.exception.APayException

/**
 * Launches Url in [CustomTabsIntent]
 *
 *
 */
class CustomTabsLauncher(private val context: Context) : UrlLauncher {

    /**
     * Launch Url in chrome using Custom Tabs Intent
     * @param url
     * @param request
     */
    override fun launchUrl(url: String, request: BrowsingRequest) {
        try {
            buildCustomTabsIntent(request).launchUrl(context, Uri.parse(url))
        } catch (error: NoSuchMethodError) {
            throw APayException(
                APayException.ExceptionType.BROWSING_EXPERIENCE_ERROR,
                "The current version of chrome custom tabs being used by your application is not compatible with the sdk. " +
                        "Please use version 25+."
            )
        } catch (error: Exception) {
            throw APayException(
                APayException.ExceptionType.BROWSING_EXPERIENCE_ERROR,
                "Unable to launch url on custom tabs"
            )
        }
    }

    /**
     * Builds Custom tab intent
     */
    private fun buildCustomTabsIntent(request: BrowsingRequest): CustomTabsIntent {
        // A null or unparseable customTabToolbarColor makes Color.parseColor throw, so the toolbar
        // falls back to the fixed default color instead of failing the launch.
        val colorParams = try {
            CustomTabColorSchemeParams.Builder()
                .setToolbarColor((Color.parseColor(request.customTabToolbarColor)))
                .build()
        } catch (exception: Exception) {
            CustomTabColorSchemeParams.Builder()
                .setToolbarColor(Color.parseColor("#FFD852"))
                .build()
        }

        val customTabIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setDefaultColorSchemeParams(colorParams)
            .build()
        // With the package pinned, the launch fails when that package cannot handle the intent
        // instead of opening another browser, and that failure sends control to the caller's
        // fallback.
        customTabIntent.intent.setPackage("com.android.chrome")
        customTabIntent.intent.putExtra("com.android.browser.headers", Bundle().apply {
            putString("x-amz-sdk-version", "1.0.0")
            putString("x-amz-sdk-stitching-id", request.stitchingId)
            putString("x-amz-sdk-request-id", request.stitchingId)
            putString("x-amz-sdk-client-id", request.clientId)
        })
        return customTabIntent
    }
}
