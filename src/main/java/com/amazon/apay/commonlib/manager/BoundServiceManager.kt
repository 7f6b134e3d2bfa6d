/*
 * Finds an installed service that handles a fixed prefetch action and whose package has exactly
 * one signer matching a fixed fingerprint, then binds to it with an MshopServiceConnection.
 * createBoundServiceConnection checks the context kind and then calls bindPrefetchService between
 * two metrics. Any exception from the lookup or the bind is turned into a metric instead of being
 * rethrown. When no candidate passes, nothing is bound and no error is raised.
 */
package com.amazon.apay.commonlib.manager

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.os.Build
import com.amazon.android.apay.commonlibrary.commonlib.service.MshopServiceConnection
import com.amazon.android.apay.upi.utils.SignatureValidator
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.apay.interfaces.model.AppInitializationException

class BoundServiceManager {
    fun createBoundServiceConnection(context: Context) {
        context?.let {
            // A wrong context kind throws here, outside the try, so that error reaches the caller,
            // unlike errors from binding.
            if (it is Activity || it == it.applicationContext) {
                try {
                    InstrumentUtil.addMetricEvent("boundServiceConnectionInitiated", "BoundService", context)
                    bindPrefetchService(context)
                    InstrumentUtil.addMetricEvent("boundServiceConnectionCompleted", "BoundService", context)
                } catch (exception: Exception) {
                    InstrumentUtil.addMetricEvent(
                        "boundServiceConnectionException",
                        "BoundService",
                        context,
                        "420",
                        exception.stackTraceToString()
                    )
                }
            } else {
                throw AppInitializationException(
                    errorMessage = "[App Initialization Error]Context object should be either an Activity or the ApplicationContext",
                    errorTitle = "Initialisation Error"
                )
            }
        } ?: throw AppInitializationException(
            errorMessage = "[App Initialization Error] context can not be null",
            errorTitle = "Initialisation Error"
        )
    }

    fun bindPrefetchService(context:Context) {
        val packageManager = context.applicationContext.packageManager
        val actionName = "com.amazon.mShop.kuber.service.PREFETCH_SERVICE"
        // A null or empty result leaves info null, so no bind is attempted.
        val apps = packageManager.queryIntentServices(Intent(actionName), 0)

        // Pick the first service whose package is signed by exactly the expected certificate
        val info: ResolveInfo? = apps?.firstOrNull {
            // getPackageInfo throws NameNotFoundException if the package is gone between the query
            // and this lookup. That exception leaves firstOrNull and lands in
            // createBoundServiceConnection's catch.
            val packageInfo = context.packageManager.getPackageInfo(

                /* packageName = */ it.serviceInfo.applicationInfo.packageName,
                /* flags = */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                else PackageManager.GET_SIGNATURES
            )
            // From API 28 the signers come from signingInfo. Older releases use the legacy
            // signatures array.
            val signers: Array<Signature> =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.signingInfo.apkContentsSigners
                else packageInfo.signatures
            // Requiring exactly one signer rejects a package signed by several certificates, even
            // when one of them matches.
            signers.size == 1 && SignatureValidator.matchesFingerprint(
                "2f19adeb284eb36f7f07786152b9a1d14b21653203ad0b04ebbf9c73ab6d7625",
                signers[0],
                context
            )
        }
        // This metric is recorded whether or not a matching service was found.
        InstrumentUtil.addMetricEvent("mshopServiceInfo", "Mshop", context)
        val serviceInfo = info?.serviceInfo
        if (serviceInfo != null) {
            val intent = Intent(actionName)
            intent.component = ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name)
            // BIND_AUTO_CREATE starts the service if it is not running. The connection instance is
            // not stored in this class.
            context.bindService(
                intent,
                MshopServiceConnection(context),
                Context.BIND_AUTO_CREATE or Context.BIND_NOT_FOREGROUND or Context.BIND_IMPORTANT
            )
        }
    }

}
