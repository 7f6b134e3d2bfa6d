package com.amazon.android.apay.common.model

import com.google.gson.annotations.SerializedName

/**
*  @param useCase : Identifies the use case of the source application.

* @param intentType: Type of content/payment services requested by the source app.
* */
data class PrefetchRequest (
    @SerializedName("useCase")
    val useCase: String,
    @SerializedName("intentType")
    val intentType: String
)
