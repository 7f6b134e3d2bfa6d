/*
 * Contract for payment charges: start a transaction from an Activity with a launchCode, or just
 * build the charge Intent.
 */
package com.amazon.android.apay.common.resource

import android.app.Activity
import android.content.Intent
import com.amazon.android.apay.common.model.AmazonPaymentRequest

interface Charge {

    fun startTransaction(
        amazonPaymentRequest: AmazonPaymentRequest,
        activity: Activity,
        launchCode: Int
    )

    /**
     * Returns the Intent instead of launching it.
     */
    fun getChargeIntent(amazonPaymentRequest: AmazonPaymentRequest, activity: Activity): Intent
}
