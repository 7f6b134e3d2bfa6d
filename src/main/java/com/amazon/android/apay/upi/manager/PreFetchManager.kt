package com.amazon.android.apay.upi.manager

import JallaZa.JallaZaInterface
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.RemoteException
import com.amazon.android.apay.common.model.PrefetchRequest
import com.amazon.android.apay.common.model.PrefetchResponse
import com.amazon.android.apay.common.model.constant.ResponseCode
import com.amazon.android.apay.upi.constants.PrefetchDefaults
import com.amazon.android.apay.upi.exception.CodedException
import com.amazon.android.apay.upi.exception.UncaughtExceptionReporter
import com.amazon.android.apay.upi.service.PrefetchManager
import com.amazon.android.apay.upi.utils.AnalyticsUtils
import com.google.gson.Gson

class PreFetchManager {
    /**
     * This API will get the eligible instruments and their eligibility details of the eligible instruments
     * for the user filtered from the list of instruments passed in the input.
     *
     * @param prefetchRequest Input details encapsulated in an object
     * @param context Either activity or its application context
     * @return PrefetchResponse for the API
     */
    fun preFetch(prefetchRequest: PrefetchRequest, context: Context): PrefetchResponse {
        require(context != null) {
            "Context cannot be null"
        }

        // Accepts an Activity or the application context itself; any other context fails with
        // IllegalArgumentException.
        require(!(context !is Activity && context != context.applicationContext)) {
            "Do not pass context other than activity or application context"
        }

        // Set uncaught exception handler for client application if not set already
        if (Thread.getDefaultUncaughtExceptionHandler() !is UncaughtExceptionReporter) {
            // The !is check stops repeated calls from stacking reporters; the replaced handler
            // becomes the new reporter's fallback. The application context keeps no Activity alive.
            Thread.setDefaultUncaughtExceptionHandler(
                    UncaughtExceptionReporter(context.applicationContext)
            )
        }

        AnalyticsUtils.logMetricEvent(
                "prefetchFunctionInitiate",
                "Prefetch",
                context
        )

        val packageManager = context.packageManager

        val isMShopInstalled = try {
            // Throws NameNotFoundException when the package is absent. That maps to false, and
            // preFetch then returns appNotFoundResponse without binding.
            packageManager.getPackageInfo("in.amazon.mShop.android.shopping", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        if (!isMShopInstalled) {
            AnalyticsUtils.logMetricEvent(
                    "prefetchMShopNotInstalled",
                    "Prefetch",
                    context
            )

            return PrefetchDefaults.appNotFoundResponse
        }

        // Times only fetchPrefetchResponse, binding and every pass included. For example, a start
        // of 1000 and an end of 1350 log "timeConsumed=350".
        val startTime = System.currentTimeMillis()
        AnalyticsUtils.logMetricEvent(
                "prefetchFetchAndGetResponseInitiate",
                "Prefetch",
                context
        )
        val prefetchResponse = fetchPrefetchResponse(prefetchRequest, context)
        val endTime = System.currentTimeMillis()

        AnalyticsUtils.logMetricEvent(
                "timeConsumed=${endTime - startTime}",
                "Prefetch",
                context
        )
        AnalyticsUtils.logMetricEvent(
                "response=${prefetchResponse.responseValue},responseCode=${prefetchResponse.responseCode}",
                "Prefetch",
                context
        )

        AnalyticsUtils.logMetricEvent(
                "prefetchCallComplete",
                "Prefetch",
                context
        )

        return prefetchResponse
    }

    /**
     * Acquires the prefetch interface from the Amazon Shopping app and requests the details
     * of the eligible instruments from it.
     */
    private fun fetchPrefetchResponse(prefetchRequest: PrefetchRequest, context: Context): PrefetchResponse {
        val prefetchService = PrefetchManager()
        // Returned unchanged when no pass obtains a binder.
        var prefetchResponse = PrefetchDefaults.featureNotEnabledResponse

        // Up to four passes, with isLastRun true only on the fourth. The first pass that gets a
        // binder gives the response; a pass without one, or with a RemoteException, moves on.
        for (attempt in 1..4) {
            val isLastRun = attempt == 4

            try {
                val prefetchServiceBinder = prefetchService.acquireService(context, isLastRun)
                // A null binder makes the pass do nothing and moves on to the next one.
                if (prefetchServiceBinder != null) {
                    AnalyticsUtils.logMetricEvent(
                            "prefetchReceivedInterfaceFromWrapperSuccessfully",
                            "Prefetch",
                            context
                    )
                    prefetchResponse = requestFromMShop(prefetchService, prefetchServiceBinder, prefetchRequest, context)
                    // Also covers the case where requestFromMShop caught an exception before its
                    // own release.
                    prefetchService.releaseService(context)
                    return prefetchResponse
                }
            } catch (e: RemoteException) {
                // On RemoteException the service is released, the error is logged and the next
                // pass runs.
                prefetchService.releaseService(context)

                AnalyticsUtils.logMetricEvent(
                        "prefetchUnableToGetTheService",
                        "Prefetch",
                        context,
                        responseCode = ResponseCode.INTERNAL_SERVER_ERROR.responseCode.toString(),
                        metricCustomInformation = e.stackTraceToString()
                )
            } catch (e: CodedException) {
                // Ends all passes at once, passing the exception's code and message through.
                return PrefetchResponse(
                        responseValue = false,
                        responseCode = e.code,
                        responseDetails = e.message
                )
            } catch (e: Exception) {
                // Any other exception ends all passes.
                return PrefetchDefaults.featureNotEnabledResponse
            }
        }

        return prefetchResponse
    }

    /**
     * This API generates the string to send to the mShop PrefetchManager class and receives the eligible instrument id list from there.
     */
    private fun requestFromMShop(
            prefetchService: PrefetchManager,
            prefetchServiceBinder: JallaZaInterface,
            prefetchRequest: PrefetchRequest,
            context: Context
    ): PrefetchResponse {

        // Stays the result when anything below throws, including a Gson parse failure.
        var prefetchResponse = PrefetchDefaults.featureNotEnabledResponse

        try {
            val gson = Gson()
            // Gson serializes the request to JSON, and the reply string is expected to be JSON for
            // PrefetchResponse.
            val prefetchRequestString = gson.toJson(prefetchRequest)
            AnalyticsUtils.logMetricEvent(
                    "prefetchCallMShopFunction",
                    "Prefetch",
                    context
            )

            val prefetchResponseString = prefetchServiceBinder.getDetailsForInstruments(prefetchRequestString)

            // Released as soon as the reply string arrives, before it is parsed.
            prefetchService.releaseService(context)

            prefetchResponse = if (prefetchResponseString == null) {
                AnalyticsUtils.logMetricEvent(
                        "prefetchResponseStringNull",
                        "Prefetch",
                        context
                )
                PrefetchDefaults.featureNotEnabledResponse
            } else {
                gson.fromJson(prefetchResponseString, PrefetchResponse::class.java)
            }
        } catch (e: Exception) {
            // Every exception here is logged and swallowed, so the catch blocks in
            // fetchPrefetchResponse never see it and that pass returns the default.
            AnalyticsUtils.logMetricEvent(
                    "prefetchCallExceptionThrown",
                    "Prefetch",
                    context,
                    responseCode = ResponseCode.INTERNAL_SERVER_ERROR.responseCode.toString(),
                    metricCustomInformation = e.stackTraceToString()
            )
        }

        return prefetchResponse
    }
}
