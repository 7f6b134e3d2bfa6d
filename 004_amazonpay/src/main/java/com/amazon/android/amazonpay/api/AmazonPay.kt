package com.amazon.android.amazonpay.api

import android.app.Activity
import android.content.Context

import com.amazon.android.apay.commonlibrary.commonlib.manager.AppConfigManager
import com.amazon.android.apay.commonlibrary.commonlib.manager.BoundServiceManager
import com.amazon.android.apay.commonlibrary.interfaces.internal.SDKBrowsingRole
import com.amazon.android.apay.commonlibrary.interfaces.internal.SDKPaymentMetadataRole
import com.amazon.android.apay.commonlibrary.interfaces.model.APayException
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPaymentMetadataRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPaymentRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.PaymentInstrumentType

import java.util.concurrent.Executors


object AmazonPay {

    private val exec = Executors.newFixedThreadPool(2)

    init {
        // shutdown lets queued connection tasks finish but refuses new ones.
        Runtime.getRuntime().addShutdownHook(Thread { exec.shutdown() })
    }

    @JvmStatic
    fun init(merchantId : String, context: Context){
        // Both connections start in parallel on the two pool threads, and init returns before
        // either exists.
        exec.submit {
            val bsm = BoundServiceManager()
            bsm.createBoundServiceConnection(context)
        }
        exec.submit{
            val acm = AppConfigManager()
            acm.createArcusConnection(context,merchantId)
        }
    }

    @JvmStatic
    @Throws(APayException::class)
    fun getPaymentMetaData(amazonPaymentMetadataRequest: AmazonPaymentMetadataRequest, activity: Activity) : String{
        val className = getSDKRolePlugin("ApaySDKPaymentMetadataRole",activity,"common")
        //dynamic loading of the plugin class
        val clazz = Class.forName(className)
        // Reflection needs a public no-argument constructor, and the class named by the resource
        // must implement SDKPaymentMetadataRole or the cast fails.
        val instance = clazz.newInstance() as SDKPaymentMetadataRole
        return instance.fetchPaymentMetadata(amazonPaymentMetadataRequest,activity)
    }

    @JvmStatic
    @Throws(APayException::class)
    fun startTransaction(amazonPaymentRequest: AmazonPaymentRequest, activity: Activity, launchCode: Int){
        // Only WALLET is supported; any other instrument type throws PAYMENT_ERROR before any
        // plugin is loaded.
        if(amazonPaymentRequest.paymentInstrumentType.value.equals(PaymentInstrumentType.WALLET.type)){
            val className = getSDKRolePlugin("ApaySDKBrowsingRole",activity,"common")
            val clazz = Class.forName(className)
            val instance = clazz.newInstance() as SDKBrowsingRole
            return instance.startBrowsing(amazonPaymentRequest, activity, launchCode)
        }
        else{
            throw APayException("PAYMENT_ERROR","Payment instrument: ${amazonPaymentRequest.paymentInstrumentType} is not supported")
        }
    }

    private fun getSDKRolePlugin(
        roleName: String,
        context: Context,
        dependency: String
    ): String {
        // The role's class name comes from a string resource in the app package. Id 0 means no
        // such resource, so the "common" dependency library is not bundled and SDK_ERROR is
        // thrown.
        val resId = context.resources.getIdentifier(
            roleName, "string",
            context.packageName
        )
        if (resId != 0) {
            return context.getString(resId)
        } else {
            throw APayException(
                "SDK_ERROR",
                "Apay SDK dependency -$dependency lib not found"
            )
        }
    }
}
