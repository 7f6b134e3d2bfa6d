package com.amazon.apay.commonlib.manager

import android.app.Activity
import com.amazon.apay.commonlib.utils.InstrumentUtil
import com.amazon.apay.interfaces.model.PaymentMetaDataRequest

class PaymentMetaDataManager {
    fun getPaymentMetaData(amazonPaymentMetaDataRequest: PaymentMetaDataRequest, activity: Activity) : String {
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
