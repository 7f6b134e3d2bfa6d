/*
 * Gson-mapped record of one app's package name, application name and version string.
 */
package com.amazon.android.apay.common.model

import com.google.gson.annotations.SerializedName

data class AppDetails(
    @SerializedName("packageName") val packageName: String,
    @SerializedName("applicationName") val applicationName: String,
    @SerializedName("version") val version: String
)
