package com.amazon.android.apay.common.internal.roles

import android.app.Activity
import com.amazon.android.apay.common.model.AmazonPaymentRequest

internal interface SDKBrowsingRole {
    /**
     * requestCode lets the caller match the result delivered back to the activity.
     */
    fun startBrowsing(amazonPaymentRequest: AmazonPaymentRequest, activity: Activity, requestCode : Int)
}
