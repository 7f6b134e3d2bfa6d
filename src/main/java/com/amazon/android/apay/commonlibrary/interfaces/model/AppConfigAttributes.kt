package com.amazon.android.apay.commonlibrary.interfaces.model

/**
 * The device, merchant and SDK attributes sent with the remote configuration.
 */
data class AppConfigAttributes(
    val isMshop: Boolean,
    val merchantId: String?,
    val os: String,
    val osReleaseVersion: String,
    val osSdkVersion: Int,
    val mshopMajorVersion: Int?,
    val mshopReleaseVersion: Int?,
    val mshopPatchVersion: Int?,
    val mshopFlavorVersion: Int?,
    val superSdkVersion: String
)
