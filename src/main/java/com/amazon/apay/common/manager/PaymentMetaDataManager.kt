package com.amazon.apay.common.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.amazon.android.apay.common.exception.APayException
import com.amazon.android.apay.common.model.constant.PaymentInstrumentType
import com.amazon.apay.common.utils.ActivityIntentResolver
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Payment manager that builds payment meta data based on payment instrument type
 */
class PaymentMetaDataManager {

    fun buildPaymentMetaData(
        paymentInstrumentType: PaymentInstrumentType,
        activity: Activity
    ): String {
        with(paymentInstrumentType) {
            // Types are compared by their type value, not by object identity.
            if (PaymentInstrumentType.WALLET.type == this.type) {
                val intent = Intent()
                intent.setData(Uri.parse("upi://pay"))
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                val resolvedActivities = ActivityIntentResolver.resolveActivities(activity, intent)

                val gson = Gson()
                val resultJsonObject = JsonObject()
                val activitiesElement = gson.toJsonTree(resolvedActivities)
                // asJsonArray throws unless the resolved activities serialize to a JSON array.
                resultJsonObject.add("appDetails", activitiesElement.asJsonArray)
                // A missing preference gives an empty string, so deviceDetails is always written.
                resultJsonObject.addProperty(
                    "deviceDetails",
                    activity.getSharedPreferences("AMAZON_DEVICE_DETAILS_FILE", Context.MODE_PRIVATE)
                        .getString("AMAZON_DEVICE_DETAILS", "")
                )
                // For example, with no saved details the result is
                // {"appDetails":[...],"deviceDetails":""}.
                return gson.toJson(resultJsonObject)
            } else {
                throw APayException(
                    APayException.ExceptionType.INITIALIZATION_EXCEPTION,
                    "[InitializationException:PaymentMetaData] PaymentInstrumentType: ${this.type} is not supported"
                )
            }
        }
    }
}
