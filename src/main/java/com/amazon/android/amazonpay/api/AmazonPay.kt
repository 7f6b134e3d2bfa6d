package com.amazon.android.amazonpay.api

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.amazon.android.apay.common.internal.roles.SDKAuthRole
import com.amazon.android.apay.common.internal.roles.SDKBrowsingRole
import com.amazon.android.apay.common.internal.roles.SDKPaymentMetadataRole
import com.amazon.android.apay.common.model.AmazonPaymentMetadataRequest
import com.amazon.android.apay.common.model.AmazonPaymentRequest
import com.amazon.android.apay.common.model.constant.PaymentInstrumentType
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayAuthorizationRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayCallback
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError
import com.amazon.apay.commonlib.manager.AppConfigManager
import com.amazon.apay.commonlib.manager.BoundServiceManager

import java.util.concurrent.Executors

/**
 * API class to start Amazon Pay flows.
 */
object AmazonPay {
    /**
     * Two worker threads run the background connection setup. The shutdown hook stops new
     * submissions, while tasks already queued still run.
     */
    private val exec = Executors.newFixedThreadPool(2)
    private var merchantId: String = ""

    init {
        Runtime.getRuntime().addShutdownHook(Thread {
            exec.shutdown()
        })
    }

    /**
     * API to initialize SDK.
     */
    @JvmStatic
    fun init(merchantId: String?, context: Context) {
        val initMerchantId = when {
            // A null or blank id falls back to the package name; a given id is kept for the later
            // calls that name none.
            !merchantId.isNullOrBlank() -> merchantId.also { AmazonPay.merchantId = it }
            else -> getFallbackMerchantId(context)
        }
        InstrumentUtil.init(context, initMerchantId)

        // Both connections start in parallel on the two pool threads, and init returns before
        // either exists: the bound service connection and the remote configuration.
        exec.submit {
            BoundServiceManager().createBoundServiceConnection(context)
        }
        exec.submit {
            AppConfigManager().createArcusConnection(context, initMerchantId)
        }
    }

    /**
     * Fetches payment metadata for the given request.
     */
    @Throws(AmazonPayError::class)
    @JvmStatic
    fun getPaymentMetaData(amazonPayTransactionMetadataRequest: AmazonPaymentMetadataRequest, activity: Activity): String {
        // With no MERCHANT_ID in the request, requestMerchantId stays empty and metrics are not
        // re-initialised. Unlike the transaction flows, there is no package-name fallback here.
        var requestMerchantId = ""
        amazonPayTransactionMetadataRequest.data?.get("MERCHANT_ID")?.let {
            requestMerchantId = it.toString()
        }
        validateAndInitializeMetricsModule(requestMerchantId, activity)
        // This reads the stored field, not requestMerchantId. It is still empty if neither init nor an earlier call
        // has supplied an id.
        // The task runs on the pool and is not awaited, so the metadata fetch below does not wait
        // for it.
        exec.submit {
            AppConfigManager().createArcusConnection(activity.applicationContext, merchantId)
        }
        // The plugin class name comes from a string resource in the host app. Class.forName plus
        // newInstance needs a public no-arg constructor, and each call builds a fresh instance.
        val roleClassName = getSDKRolePlugin("ApaySDKPaymentMetadataRole", activity, "common")
        return (Class.forName(roleClassName).newInstance() as SDKPaymentMetadataRole).fetchPaymentMetadata(amazonPayTransactionMetadataRequest, activity)
    }

    /**
     * Users create Amazon Pay Checkout Session and launch purchase flow on pop up dialog.
     */
    @Throws(AmazonPayError::class)
    @JvmStatic
    fun startTransaction(amazonPayTransactionRequest: AmazonPaymentRequest, activity: Activity, launchCode: Int) {
        validateAndInitializeMetricsModule(getMerchantIdForTransaction(amazonPayTransactionRequest, activity), activity)
        // Only WALLET is supported; any other instrument type throws PAYMENT_ERROR before any
        // plugin is loaded.
        if (amazonPayTransactionRequest.paymentInstrumentType.type != PaymentInstrumentType.WALLET.type) {
            throw AmazonPayError("PAYMENT_ERROR", "Payment instrument: ${amazonPayTransactionRequest.paymentInstrumentType} is not supported")
        }
        val roleClassName = getSDKRolePlugin("ApaySDKBrowsingRole", activity, "common")
        (Class.forName(roleClassName).newInstance() as SDKBrowsingRole).startBrowsing(amazonPayTransactionRequest, activity, launchCode)
    }

    /**
     * Returns the browsing intent data for an Amazon Pay transaction.
     */
    @Throws(AmazonPayError::class)
    @JvmStatic
    fun getTransactionIntent(
        amazonPayTransactionRequest: AmazonPaymentRequest,
        activity: Activity
    ): Map<String, Any> {
        validateAndInitializeMetricsModule(getMerchantIdForTransaction(amazonPayTransactionRequest, activity), activity)
        val roleClassName = getSDKRolePlugin("ApaySDKBrowsingRole", activity, "common")
        return (Class.forName(roleClassName).newInstance() as SDKBrowsingRole).getBrowsingIntent(amazonPayTransactionRequest, activity)
    }

    /**
     * Users request Amazon Pay access on shopper's behalf.
     */
    @Throws(AmazonPayError::class)
    @JvmStatic
    fun startAuthorize(
        clientId: String,
        codeChallenge: String,
        activity: Activity,
        launchCode: Int,
        additionalAuthScopes: List<String>?
    ) {
        validateAndInitializeMetricsModule(getMerchantIdForAuthorization(clientId, activity), activity)
        val roleClassName = getSDKRolePlugin("ApaySDKAuthRole", activity, "auth")
        (Class.forName(roleClassName).newInstance() as SDKAuthRole).startAuth(
            additionalAuthScopes,
            clientId,
            codeChallenge,
            activity,
            launchCode
        )
    }

    /**
     * Users request Amazon Pay access on shopper's behalf.
     */
    @Throws(AmazonPayError::class)
    @JvmStatic
    fun getAuthorizationIntent(
        amazonPayAuthorizationRequest: AmazonPayAuthorizationRequest,
        activity: Activity
    ): Intent {
        validateAndInitializeMetricsModule(
            getMerchantIdForAuthorization(
                amazonPayAuthorizationRequest.clientId,
                activity
            ), activity
        )
        val roleClassName = getSDKRolePlugin("ApaySDKAuthRole", activity, "auth")
        return (Class.forName(roleClassName).newInstance() as SDKAuthRole).getAuthorizationIntent(
            amazonPayAuthorizationRequest,
            activity
        )
    }

    /**
     * Users sign out user from any active Amazon Pay session
     */
    @Throws(AmazonPayError::class)
    @JvmStatic
    fun signOut(clientId: String, callback: AmazonPayCallback, activity: Activity) {
        validateAndInitializeMetricsModule(getMerchantIdForAuthorization(clientId, activity), activity)
        val roleClassName = getSDKRolePlugin("ApaySDKAuthRole", activity, "auth")
        (Class.forName(roleClassName).newInstance() as SDKAuthRole).signOut(clientId, activity, callback)
    }

    // Throw an exception if its not found
    private fun getSDKRolePlugin(apaySDKPlugin: String, context: Context, dependency: String): String {
        // getIdentifier returns 0 when the resource is absent. The error then names the missing
        // dependency, "common" or "auth".
        val resourceId = context.resources.getIdentifier(apaySDKPlugin, "string", context.packageName)
        if (resourceId != 0) {
            return context.getString(resourceId)
        } else {
            throw AmazonPayError("SDK_ERROR", "Apay SDK dependency -$dependency lib not found")
        }
    }

    /**
     * Only the first non-empty merchant id reaches here with effect: once the stored id is
     * non-blank, later calls leave the metrics module alone, even when a different id is passed.
     * init() sets the stored merchantId too, when it is given one.
     */
    private fun validateAndInitializeMetricsModule(merchantId: String, context: Context) {
        if (AmazonPay.merchantId.isBlank() && merchantId.isNotEmpty()) {
            InstrumentUtil.initWithReset(context, merchantId)
            AmazonPay.merchantId = merchantId
        }
    }

    private fun getFallbackMerchantId(context: Context) =
        context.packageName ?: "UNKNOWN"

    private fun getMerchantIdForTransaction(
        amazonPayTransactionRequest: AmazonPaymentRequest,
        context: Context
    ) = (amazonPayTransactionRequest.data?.get("MERCHANT_ID") ?: getFallbackMerchantId(context)).toString()

    private fun getMerchantIdForAuthorization(clientId: String, context: Context) =
        when {
            // In the auth flows the client id stands in as the merchant id for metrics.
            clientId.isNotBlank() -> clientId
            else -> getFallbackMerchantId(context)
        }
}
