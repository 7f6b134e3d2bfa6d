package com.amazon.android.amazonpay.operation

import android.app.Activity
import android.content.Intent
import com.amazon.android.amazonpay.api.AmazonPay

import com.amazon.android.apay.common.exception.APayException
import com.amazon.android.apay.common.model.AmazonPaymentRequest
import com.amazon.android.apay.common.model.constant.PaymentInstrumentType
import com.amazon.android.apay.common.resource.Charge
import com.amazon.android.apay.upi.manager.PaymentManager

/**
 * API for starting a charge from the merchant app
 */
class AmazonPayCharge {

    /**
     * The companion itself implements Charge, so the class can be passed as a Charge.
     */
    companion object : Charge {

        /**
         * Returns the [Intent] containing information for a charge request.
         *
         * @param amazonPaymentRequest - request that contains payment information
         * @param activity - launcher activity
         * @throws UnsupportedOperationException if the request does not contain a supported payment instrument
         * @return Intent - for the charge request
         */
        @JvmStatic
        @Throws(APayException::class)
        override fun getChargeIntent(amazonPaymentRequest: AmazonPaymentRequest, activity: Activity): Intent {
            // Only UPI is handled. The instrument's value is compared with the UPI type, not the
            // objects themselves.
            if (amazonPaymentRequest.paymentInstrumentType.value == PaymentInstrumentType.UPI.type){
                return PaymentManager().getAmazonPayIntent(amazonPaymentRequest, activity)
            }else{
                // Any other instrument fails here, before an intent is built. The message names
                // the rejected type.
                throw UnsupportedOperationException("Payment instrument is not supported: ${amazonPaymentRequest.paymentInstrumentType}")
            }
         }

        /**
         * Starts the transaction through [AmazonPay.startTransaction]; its result comes back to
         * the activity under launchCode.
         */
        @JvmStatic
        override fun startTransaction(amazonPaymentRequest: AmazonPaymentRequest, activity: Activity, launchCode: Int) {
            AmazonPay.startTransaction(amazonPaymentRequest, activity, launchCode)
        }
    }
}
