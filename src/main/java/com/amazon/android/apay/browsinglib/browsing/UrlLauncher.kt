package com.amazon.android.apay.browsinglib.browsing

import com.amazon.android.apay.common.exception.APayException

/**
 * Interface for Url Launcher
 */
internal interface UrlLauncher {

    /**
     * Launches URL
     * @param pageUrl
     * @param browsingRequest
     */
    @Throws(APayException::class)
    fun launchUrl(pageUrl: String, browsingRequest: BrowsingRequest)
}
