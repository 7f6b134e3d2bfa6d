package com.amazon.android.apay.common.internal.roles

import android.app.Activity
import com.amazon.android.apay.common.model.AmazonPaymentRequest

internal interface SDKBrowsingRole {
    /**
     * requestCode lets the caller match the result delivered back to the activity.
     */
    fun startBrowsing(amazonPaymentRequest: AmazonPaymentRequest, activity: Activity, requestCode : Int)

    /**
     * The intent that startBrowsing starts, under "INTENT", and its view type under VIEW_TYPE.
     */
    fun getBrowsingIntent(amazonPaymentRequest: AmazonPaymentRequest, activity: Activity): Map<String, Any>
}
