package com.amazon.android.apay.commonlibrary.interfaces.model

/**
 * The remote configuration's app id, and the asset that holds its default configuration.
 */
data class AppConfigRequestMetaData(
    val appId: String,
    val filename: String,
    val encoding: String
)
