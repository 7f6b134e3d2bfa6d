package com.amazon.android.amazonpay.operation

import android.app.Activity
import android.content.Context
import com.amazon.android.amazonpay.api.AmazonPay

import com.amazon.android.apay.common.model.PrefetchRequest
import com.amazon.android.apay.common.model.PrefetchResponse
import com.amazon.android.apay.common.resource.Initialization
import com.amazon.android.apay.upi.manager.PreFetchManager

/**
 * API for prefetching customer account information
 */
class AmazonPayUPI {

    /**
     * The companion itself implements Initialization, so callers need no instance.
     */
    companion object : Initialization {

        /**
         * Invokes a prefetch through [PreFetchManager].
         *
         * @param prefetchRequest - request containing the prefetch information
         * @param context - context
         * @return PrefetchResponse - result of the prefetch
         */
        @JvmStatic
        override fun prefetch(prefetchRequest: PrefetchRequest, context: Context): PrefetchResponse {
            // A new PreFetchManager is made on every call, so this object holds no manager between
            // prefetches.
            return PreFetchManager().preFetch(prefetchRequest, context)
        }

        /**
         * Initializes the SDK through [AmazonPay.init].
         */
        @JvmStatic
        override fun init(merchantId: String, activityContext: Activity) {
            AmazonPay.init(merchantId, activityContext)
        }
    }
}
