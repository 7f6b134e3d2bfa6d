/*
 * Enumerates two payment instrument kinds; type simply returns each one's value.
 */
package com.amazon.android.apay.common.model.constant

enum class PaymentInstrumentType(val value: String) {
    UPI("UPI"),
    WALLET("WALLET");

    val type get() = value
}
