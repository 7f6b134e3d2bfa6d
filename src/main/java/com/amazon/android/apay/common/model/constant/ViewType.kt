/*
 * Two view kinds; getType returns a value that differs from the constant name.
 */
package com.amazon.android.apay.common.model.constant

enum class ViewType (val value: String) {
    APP ("AMAZON_APP"),
    BROWSER ("WEB_BROWSER");

    fun getType(): String {
        return this.value
    }
}
