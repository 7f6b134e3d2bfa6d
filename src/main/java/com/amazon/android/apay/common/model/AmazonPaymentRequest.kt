/*
 * Payment request that can only be made through its nested Builder, because the constructor is
 * private. Each setter stores its value and returns the same Builder for chaining, and build
 * checks that the URL and instrument type were set before creating the request.
 */
package com.amazon.android.apay.common.model

import com.amazon.android.apay.common.model.constant.PaymentInstrumentType

/**
 * @param paymentInstrumentType : supported Amazon payment instruments.
 * @param paymentUrl : merchant generated payment url from Amazon Checkout Session.
 * @param data : key value pairs to provision for more params. Reserved.
*/
class AmazonPaymentRequest private constructor(
    val paymentInstrumentType: PaymentInstrumentType,
    val paymentUrl: String,
    val data: HashMap<String, Any>?
) {
    class Builder {
        private var paymentInstrumentType: PaymentInstrumentType? = null
        private var paymentUrl: String? = null
        private var data: HashMap<String, Any>? = null

        fun paymentInstrumentType(value: PaymentInstrumentType): Builder {
            this.paymentInstrumentType = value
            return this
        }

        fun paymentUrl(value: String): Builder {
            this.paymentUrl = value
            return this
        }

        fun data(value: HashMap<String, Any>?): Builder {
            this.data = value
            return this
        }

        /**
         * require throws IllegalArgumentException and checks the URL first, so a builder missing
         * both values reports the URL message; the !! assertions cannot fail after these checks.
         */
        fun build(): AmazonPaymentRequest {
            require(paymentUrl != null) { "Payment Url can not be null" }
            require(paymentInstrumentType != null) { "PaymentInstrumentType can not be null" }
            return AmazonPaymentRequest(
                paymentInstrumentType!!,
                paymentUrl!!,
                data
            )
        }
    }
}
