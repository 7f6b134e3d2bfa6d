/*
 * Internal contract fetching payment metadata for a request and Activity, returned as a String.
 */
package com.amazon.android.apay.common.internal.roles

import android.app.Activity
import com.amazon.android.apay.common.model.AmazonPaymentMetadataRequest

internal interface SDKPaymentMetadataRole {
    fun fetchPaymentMetadata(amazonPaymentMetaDataRequest: AmazonPaymentMetadataRequest, activity: Activity): String
}
