package com.amazon.android.apay.browsinglib.browsing

import com.amazon.android.apay.common.exception.APayException

/**
 * Interface for Url Launcher
 */
internal interface UrlLauncher {

    /**
     * Launches URL
     * @param url
     * @param request
     */
    @Throws(APayException::class)
    fun launchUrl(url: String, request: BrowsingRequest)
}
