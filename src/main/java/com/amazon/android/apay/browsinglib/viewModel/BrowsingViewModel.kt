package com.amazon.android.apay.browsinglib.viewModel

import androidx.lifecycle.ViewModel

class BrowsingViewModel : ViewModel() {

    @JvmField
    var payUrl: String = ""
    @JvmField
    var clientId: String = ""
    @JvmField
    var isLoading: Boolean = false
    @JvmField
    var isVisible: Boolean = false

    @JvmField
    var stitchingId: String = ""
    @JvmField
    var colorParams: String? = "#FFD852"
}
