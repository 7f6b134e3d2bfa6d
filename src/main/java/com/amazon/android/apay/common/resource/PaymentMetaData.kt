/*
 * Contract that turns a payment metadata request, given an Activity, into a String result.
 */
package com.amazon.android.apay.common.resource

import android.app.Activity
import com.amazon.android.apay.common.model.AmazonPaymentMetadataRequest

interface PaymentMetaData {

    fun getPaymentMetaData(
        amazonPaymentMetadataRequest: AmazonPaymentMetadataRequest,
        activityContext: Activity
    ): String
}
