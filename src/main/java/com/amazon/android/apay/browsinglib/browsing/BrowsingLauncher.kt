/*
 * Opens a URL for a BrowsingRequest by choosing one UrlLauncher: CustomTabsLauncher when a Custom
 * Tabs provider from the listed package is installed, otherwise ExternalBrowserLauncher. A failure
 * on the Custom Tabs path gets one retry as a plain ACTION_VIEW intent that carries the same
 * headers and application id extra. A failure on the external path is passed on unchanged as
 * APayException.
 */
package com.amazon.android.apay.browsinglib.browsing

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsClient

import com.amazon.android.apay.common.exception.APayException

/**
 * Utility class to launch browser based on browser availability on device
 */
internal object BrowsingLauncher {

    fun launchUrl(url: String, browsingRequest: BrowsingRequest, context: Context) {

        // Uses CustomTabs first. If launching Url with CustomTabs fails then launches Url on Chrome/Default Browser.
        val urlLauncher: UrlLauncher = if (CustomTabsClient.getPackageName(
                context,
                listOf("com.android.chrome")
            )
            != null
        ) {
            CustomTabsLauncher(context)
        } else {
            ExternalBrowserLauncher(context)
        }

        try {
            urlLauncher.launchUrl(url, browsingRequest)
        } catch (e: APayException) {
            // Only the Custom Tabs path gets a fallback. The external launcher has already tried
            // this same intent, so its error is rethrown as is.
            if(urlLauncher is CustomTabsLauncher) {
                // Fallback launch on external browser if custom tabs failed.
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    browserIntent.putExtra("com.android.browser.application_id", context.packageName + ".amazon.apay")
                    browserIntent.putExtra("com.android.browser.headers", Bundle().apply {
                        putString("x-amz-sdk-version", "1.0.0")
                        putString("x-amz-sdk-stitching-id", browsingRequest.stitchingId)
                        putString("x-amz-sdk-request-id", browsingRequest.stitchingId)
                        putString("x-amz-sdk-client-id", browsingRequest.clientId)
                    })
                    context.startActivity(browserIntent)
                } catch (exception: Exception) {
                    throw APayException(APayException.ExceptionType.BROWSING_EXPERIENCE_ERROR,
                        "Unable to launch url on external browser", exception)
                }
            } else {
                throw e
            }
        }



    }
}
