/*
 * Callback interface that signals success, or failure with an AmazonPayError.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

interface AmazonPayCallback {
    fun onSuccess()
    fun onError(error: AmazonPayError)

}
