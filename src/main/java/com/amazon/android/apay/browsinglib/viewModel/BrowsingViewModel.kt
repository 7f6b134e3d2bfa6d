/*
 * Holds browsing-session state in a ViewModel so it survives activity recreation, with fields
 * exposed directly to Java callers.
 */
package com.amazon.android.apay.browsinglib.viewModel

import androidx.lifecycle.ViewModel

class BrowsingViewModel : ViewModel() {

    @JvmField
    var payUrl: String = ""
    @JvmField
    var clientId: String = ""
    @JvmField
    var isBrowserLaunched: Boolean = false
    @JvmField
    var isNewIntentCalled: Boolean = false

    @JvmField
    var stitchingId: String = ""
    @JvmField
    var customTabToolbarColor: String? = "#FFD852"
}
