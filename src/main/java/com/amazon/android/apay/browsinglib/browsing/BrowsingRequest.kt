package com.amazon.android.apay.browsinglib.browsing

/**
 * Browsing request for launching a web page
 */
data class BrowsingRequest(
    val stitchingId: String,
    val clientId: String,
    val customTabToolbarColor: String?
)
