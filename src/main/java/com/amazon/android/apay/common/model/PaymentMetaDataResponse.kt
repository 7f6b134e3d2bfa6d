/*
 * Gson-mapped metadata pairing a list of app details with one device details string.
 */
package com.amazon.android.apay.common.model

import com.google.gson.annotations.SerializedName

data class PaymentMetaDataResponse(
    @SerializedName("appDetails") val appDetails: List<AppDetails>,
    @SerializedName("deviceDetails") val deviceDetails: String
)
