/*
 * Builds the Intent that starts BrowsingActivity, copying the payment URL and selected
 * payment-data entries into string extras. Each call draws a fresh random stitching id, so two
 * intents built from the same request get different ids.
 */
package com.amazon.android.apay.browsinglib.manager

import android.app.Activity
import android.content.Intent

import com.amazon.android.apay.browsinglib.activity.BrowsingActivity
import com.amazon.android.apay.common.model.AmazonPaymentRequest

import java.util.UUID

/**
 * Manager class for Browser Library
 */
class BrowsingManager {
    /**
     * Creates browsing intent to launch [BrowsingActivity]
     *
     * @param currentActivity
     * @param amazonPaymentRequest
     * @return intent for [BrowsingActivity]
     */
    fun createBrowsingIntent(
        currentActivity: Activity,
        amazonPaymentRequest: AmazonPaymentRequest
    ): Intent {
        val intent = Intent(currentActivity, BrowsingActivity::class.java)
        intent.putExtra("PAY_URL", amazonPaymentRequest.paymentUrl)
        val stitchingId = UUID.randomUUID().toString()
        intent.putExtra("STITCHING_ID", stitchingId)
        // When data is null or a key is absent, that extra is left out. A key that is present with
        // a null value becomes the string "null" through toString.
        amazonPaymentRequest.data?.let {
            if (it.containsKey("MERCHANT_ID"))
                intent.putExtra("CLIENT_ID", it["MERCHANT_ID"].toString())
            if (it.containsKey("CUSTOM_TAB_TOOLBAR_COLOR"))
                intent.putExtra(
                    "CUSTOM_TAB_TOOLBAR_COLOR",
                    it["CUSTOM_TAB_TOOLBAR_COLOR"].toString()
                )
        }
        return intent
    }

}
