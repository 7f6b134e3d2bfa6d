/*
 * Callback contract reporting an outcome: success carries no data, failure an APayException.
 */
package com.amazon.android.apay.common.resource

import com.amazon.android.apay.common.exception.APayException

interface AmazonPayCallback {

    fun onSuccess()
    fun onError(
        error: APayException
    )
}
