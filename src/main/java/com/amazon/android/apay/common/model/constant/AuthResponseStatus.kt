/*
 * Three authorization outcomes; each constant's value equals its name.
 */
package com.amazon.android.apay.common.model.constant

enum class AuthResponseStatus(val value: String) {
    SUCCESS("SUCCESS"),
    FAILED("FAILED"),
    DENIED("DENIED");

    fun getType(): String {
        return this.value
    }
}
