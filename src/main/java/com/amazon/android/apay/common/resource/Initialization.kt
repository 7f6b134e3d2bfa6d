/*
 * Setup contract: prefetch maps a PrefetchRequest to a PrefetchResponse using any Context, while
 * init takes a merchant ID and an Activity.
 */
package com.amazon.android.apay.common.resource

import android.app.Activity
import android.content.Context
import com.amazon.android.apay.common.model.PrefetchRequest
import com.amazon.android.apay.common.model.PrefetchResponse

interface Initialization {

    fun prefetch(prefetchRequest: PrefetchRequest, context: Context): PrefetchResponse

    fun init(merchantId: String, activityContext: Activity)
}
