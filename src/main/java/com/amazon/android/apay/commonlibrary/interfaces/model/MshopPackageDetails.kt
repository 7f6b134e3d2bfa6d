package com.amazon.android.apay.commonlibrary.interfaces.model

/**
 * Whether the shopping app is installed, and the four parts of its version name.
 */
data class MshopPackageDetails(
    val isMshop: Boolean,
    val majorVersion: Int?,
    val releaseVersion: Int?,
    val patchVersion: Int?,
    val flavorVersion: Int?
)
