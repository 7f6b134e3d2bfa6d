/*
 * Builds an explicit Intent that opens the Amazon Shopping app's payment rendering activity, with
 * the merchant's payment URL as its data. getAmazonPayIntent checks the activity, installs the
 * crash reporter once per process, logs the start and validates the URL before building anything.
 * The target is used only if it resolves on the device and its package passes SignatureValidator.
 * Then the URL is attached, two success metrics are logged and the Intent is returned. Otherwise
 * an APayException is logged and thrown, so callers get either a usable Intent or an exception.
 */
package com.amazon.android.apay.upi.manager

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.amazon.android.apay.common.exception.APayException
import com.amazon.android.apay.common.model.AmazonPaymentRequest
import com.amazon.android.apay.common.model.constant.ResponseCode
import com.amazon.android.apay.upi.exception.UncaughtExceptionReporter
import com.amazon.android.apay.upi.utils.AnalyticsUtils
import com.amazon.android.apay.upi.utils.InputValidator
import com.amazon.android.apay.upi.utils.SignatureValidator

class PaymentManager {

    /**
     * This api will return the Amazon Pay Intent which redirect the user to Amazon Shopping App
     * for Payment.
     *
     * @param amazonPaymentRequest parameters required to check-out.
     * @param activity Android Activity
     * @return Intent that the merchant will fire for launching the Amazon App
     */
    fun getAmazonPayIntent(
            amazonPaymentRequest: AmazonPaymentRequest,
            activity: Activity
    ): Intent {
        // Runs first, before the handler install and the metrics, which all use this activity.
        InputValidator.requireNotNull(activity, "Activity")
        // Set uncaught exception handler for client application if not set already
        if (Thread.getDefaultUncaughtExceptionHandler() !is UncaughtExceptionReporter) {
            // The !is check stops repeated calls from stacking reporters. The new reporter keeps
            // the replaced handler as its fallback and holds only the application context.
            Thread.setDefaultUncaughtExceptionHandler(
                    UncaughtExceptionReporter(activity.applicationContext)
            )
        }
        AnalyticsUtils.logMetricEvent(
                "sdkIntentInitiate",
                "GetAmazonPayIntent",
                activity,
                amazonPaymentRequest
        )
        // Validate input Params
        InputValidator.validatePayUrl(amazonPaymentRequest.paymentUrl, activity)

        val data = Uri.parse(amazonPaymentRequest.paymentUrl)

        val paymentRenderingService = Intent("com.amazon.mShop.kuber.rendering.activity.PaymentRenderingService")
        // The explicit component pins the intent to this one activity in the Amazon Shopping
        // package, instead of any app that declares the action.
        paymentRenderingService.component =
                ComponentName(
                        "in.amazon.mShop.android.shopping",
                        "com.amazon.mShop.kuber.rendering.activity.KuberRenderingActivity"
                )
        var isRenderingServiceSetUp = false
        // A null result means no such activity is installed, which leaves the flag false.
        // Otherwise the resolved package's signing certificates are fetched and checked.
        if (paymentRenderingService.resolveActivityInfo(activity.packageManager, 0) != null) {
            // Crosscheck signing certificate(s) of rendering container and Amazon Shopping App
            isRenderingServiceSetUp =
                    SignatureValidator.isValidPackage(
                            activity,
                            activity.packageManager.getPackageInfo(
                                    paymentRenderingService.resolveActivityInfo(
                                            activity.packageManager,
                                            0
                                    ).packageName, PackageManager.GET_SIGNATURES
                            )
                    )
        }
        if (isRenderingServiceSetUp) {
            paymentRenderingService.data = data
            AnalyticsUtils.logMetricEvent(
                    "sdkRenderingContainerAvailable",
                    "GetAmazonPayIntent",
                    activity,
                    amazonPaymentRequest
            )
            AnalyticsUtils.logMetricEvent(
                    "sdkIntentCreationSuccessful",
                    "GetAmazonPayIntent",
                    activity,
                    amazonPaymentRequest
            )
            return paymentRenderingService
        } else {
            // Reached when the activity does not resolve or its signature check fails, and both
            // cases are reported as APP_NOT_FOUND.
            val e = APayException(
                    APayException.ExceptionType.APP_NOT_FOUND,
                    "Could not find Amazon Shopping app in user's device"
            )
            // The stack trace goes into the metric before the same exception is thrown to the
            // caller.
            AnalyticsUtils.logMetricEvent(
                    "sdkRenderingContainerUnavailable",
                    "GetAmazonPayIntent",
                    activity,
                    amazonPaymentRequest,
                    ResponseCode.APP_NOT_UPDATED.responseCode.toString(),
                    e.stackTraceToString()
            )
            throw e
        }
    }
}
