/*
 * Immutable payment metadata request that can only be made through its nested Builder, since the
 * constructor is private; the Builder collects an instrument type and optional data, then build
 * checks the type.
 */
package com.amazon.android.apay.common.model

import com.amazon.android.apay.common.model.constant.PaymentInstrumentType

/**
 * @param paymentInstrumentType : supported Amazon payment instruments.
 * @param data : key value pairs to provision for more params. Reserved.
*/
data class AmazonPaymentMetadataRequest private constructor(
    val paymentInstrumentType: PaymentInstrumentType,
    val data: HashMap<String, Any>?
) {
    class Builder {
        private var paymentInstrumentType: PaymentInstrumentType? = null
        private var data: HashMap<String, Any>? = null

        fun paymentInstrumentType(value: PaymentInstrumentType): Builder {
            this.paymentInstrumentType = value
            return this
        }

        fun data(value: HashMap<String, Any>?): Builder {
            this.data = value
            return this
        }

        /**
         * Throws IllegalArgumentException if paymentInstrumentType was never set, while data may
         * stay null; each call makes a new request from the builder's current values.
         */
        fun build(): AmazonPaymentMetadataRequest {
            return AmazonPaymentMetadataRequest(
                paymentInstrumentType ?: throw IllegalArgumentException(
                    "PaymentInstrumentType can not be null"
                ),
                data
            )
        }
    }
}
