/*
 * Shared string constants: status labels, key names and view-type values, with the error-related
 * keys grouped in the nested Error object.
 */
package com.amazon.android.apay.common.model.constant

object APayConstants {

    const val SUCCESS = "SUCCESS"

    const val ERROR = "ERROR"

    const val VIEW_TYPE = "VIEW_TYPE"

    const val VIEW_TYPE_APP = "AMAZON_APP"

    const val VIEW_TYPE_BROWSER = "WEB_BROWSER"

    const val MERCHANT_ID = "MERCHANT_ID"

    const val CUSTOM_TAB_TOOLBAR_COLOR = "CUSTOM_TAB_TOOLBAR_COLOR"

    object Error {

        const val ERROR_TYPE = "ERROR_TYPE"

        const val MESSAGE = "MESSAGE"
    }
}
