/*
 * Enumerates two payment intent kinds, each mapped to a camel-case type string.
 */
package com.amazon.android.apay.common.model.constant

enum class PaymentIntentType(val type: String) {

    PREFETCH("preFetch"),
    GET_DEVICE_BINDING_DETAILS("getDeviceBindingDetails")
}
