package com.amazon.android.apay.browsinglib.viewModel

import androidx.lifecycle.ViewModel

class BrowsingViewModel : ViewModel() {

    @JvmField
    var pageUrl: String = ""
    @JvmField
    var pageTitle: String = ""
    @JvmField
    var isLoading: Boolean = false
    @JvmField
    var isVisible: Boolean = false

    @JvmField
    var sessionId: String = ""
    @JvmField
    var themeColor: String? = "#FFD852"
}
