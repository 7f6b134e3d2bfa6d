/*
 * Reports a payment metadata request to metrics and returns an empty string. The try block logs a
 * start event and then throws, so the catch logs an exception event with code "420" and the stack
 * trace.
 */
package com.amazon.apay.commonlib.manager

import android.app.Activity
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.common.model.AmazonPaymentMetadataRequest

class PaymentMetaDataManager {
    fun getPaymentMetaData(amazonPaymentMetaDataRequest: AmazonPaymentMetadataRequest, activity: Activity) : String {
        return try{
            InstrumentUtil.addMetricEvent("paymentMetaDataInitiated", "PaymentMetaData", activity)
            throw NullPointerException()

        }catch (e:Exception){
            InstrumentUtil.addMetricEvent(
                "paymentMetadataException",
                "PaymentMetaData",
                activity,
                "420",
                e.stackTraceToString())
            ""
        }
    }
}
