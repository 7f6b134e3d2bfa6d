/*
 * Decides how a wallet payment URL is opened and returns that decision as a map, with the Intent
 * under INTENT and the view type under APayConstants.VIEW_TYPE. getBrowsingIntent first validates
 * the request. It then picks BrowsingActivity when the data asks for WEB_BROWSER, the installed
 * app's rendering activity when the hard-coded package exists, and BrowsingActivity otherwise.
 * startBrowsing only unwraps that map and starts the intent for a result.
 */
package com.amazon.android.apay.browsinglib.role

import android.app.Activity
import android.content.ComponentName
import android.content.Intent

import com.amazon.android.apay.browsinglib.manager.BrowsingManager
import com.amazon.android.apay.common.internal.roles.SDKBrowsingRole
import com.amazon.android.apay.common.model.AmazonPaymentRequest
import com.amazon.android.apay.common.model.constant.APayConstants
import com.amazon.android.apay.common.model.constant.PaymentInstrumentType
import com.amazon.android.apay.common.model.constant.ViewType

import java.util.UUID

internal class SDKBrowsingRoleImpl :
    SDKBrowsingRole {

    /**
     * Starts launching the payment url
     *
     * @param amazonPaymentRequest
     * @param activity
     */
    override fun startBrowsing(
        amazonPaymentRequest: AmazonPaymentRequest,
        activity: Activity,
        requestCode: Int
    ) {
        // The cast relies on getBrowsingIntent storing an Intent under INTENT, which every return
        // path does.
        activity.startActivityForResult(getBrowsingIntent(amazonPaymentRequest, activity)[INTENT] as Intent, requestCode)
    }

    /**
     * The intent that opens the payment url, and where it opens it (APayConstants.VIEW_TYPE)
     */
    override fun getBrowsingIntent(amazonPaymentRequest: AmazonPaymentRequest, activity: Activity): Map<String, Any> {
        val browsingManager = BrowsingManager()
        // Validation runs before any intent is built: missing data, a missing MERCHANT_ID key or a
        // non-WALLET instrument type each throw IllegalArgumentException.
        if (amazonPaymentRequest.data == null) {
            throw IllegalArgumentException("Payment Data cannot be null")
        }
        if (!amazonPaymentRequest.data.containsKey("MERCHANT_ID")) {
            throw IllegalArgumentException("MERCHANT_ID key is not present in Payment Data")
        }

        if (PaymentInstrumentType.WALLET != amazonPaymentRequest.paymentInstrumentType) {
            throw IllegalArgumentException("Invalid PaymentInstrumentType is passed")
        }
        // An explicit WEB_BROWSER view type skips the installed-app check; any other or absent
        // value falls through to it.
        if (amazonPaymentRequest.data.containsKey("VIEW_TYPE") && "WEB_BROWSER" == amazonPaymentRequest.data["VIEW_TYPE"]) {
            val intent = browsingManager.createBrowsingIntent(activity, amazonPaymentRequest)
            return mapOf(INTENT to intent, APayConstants.VIEW_TYPE to ViewType.BROWSER.getType())
        }
        val intent: Intent
        var isPackageExist = false
        val packageManager = activity.packageManager
        // getPackageInfo throws when the package is not installed, so reaching the next line is
        // the existence test.
        try {
            packageManager.getPackageInfo("in.amazon.mShop.android.shopping", 0)
            isPackageExist = true
        } catch (e: Exception) {
            isPackageExist = false
        }
        if (isPackageExist) {
            // This explicit intent carries the same PAY_URL, STITCHING_ID and CLIENT_ID extras
            // that BrowsingManager builds, but no toolbar color.
            intent = Intent("com.amazon.mShop.kuber.rendering.activity.PaymentRenderingService")
            intent.component =
                ComponentName(
                    "in.amazon.mShop.android.shopping",
                    "com.amazon.mShop.kuber.rendering.activity.KuberRenderingActivity"
                )
            intent.putExtra("PAY_URL", amazonPaymentRequest.paymentUrl)
            val stitchingId = UUID.randomUUID().toString()
            intent.putExtra("STITCHING_ID", stitchingId)
            amazonPaymentRequest.data?.let {
                if (it.containsKey("MERCHANT_ID"))
                    intent.putExtra("CLIENT_ID", it["MERCHANT_ID"].toString())
            }
        } else {
            intent = browsingManager.createBrowsingIntent(activity, amazonPaymentRequest)
        }
        val viewType = if (isPackageExist) ViewType.APP else ViewType.BROWSER
        return mapOf(INTENT to intent, APayConstants.VIEW_TYPE to viewType.getType())
    }

    companion object {
        const val INTENT = "INTENT"
    }

}
