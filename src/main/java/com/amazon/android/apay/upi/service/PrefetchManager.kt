package com.amazon.android.apay.upi.service

import JallaZa.JallaZaInterface
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.IInterface
import android.os.Looper
import com.amazon.android.apay.common.model.AppValidationResponse
import com.amazon.android.apay.common.model.constant.ResponseCode
import com.amazon.android.apay.upi.exception.CodedException
import com.amazon.android.apay.upi.utils.AnalyticsUtils
import com.amazon.android.apay.upi.utils.SignatureValidator
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class PrefetchManager {

    /**
     * Process-wide state shared by every caller. The methods below read and write it under LOCK,
     * except bindPrefetchService, which is called with LOCK already held.
     */
    object PrefetchState {
        var session: PrefetchSession? = null
        var lastUpdated: Long = 0L
    }

    class PrefetchSession(
        var service: IInterface?,
        var connection: PrefetchServiceConnection?,
        var resolveInfo: ResolveInfo?,
        intent: Intent?
    )


    companion object {
        private val LOCK = ReentrantLock()
    }

    // why this func - due to below things
    // issue: multiple prefetch calls
    //   1. multiple calls may bind and unbind incorrectly.
    //   2. you might get resolve error
    //Assume that api calls happen in parallel
    // session1: acquireService() : detects idle state
    // session2: acquireService() : detects idle state, since session1 hasn't initialized
    // so at the same time session1 and session2 try to bind and unbind
    // due to which session2 gets resolve error
    // --------->
    // why lock
    // lock solves this issue because if a session locks, it initializes,
    // other sessions wait while the lock is held, so all sessions are synchronized and the lock is released after the work is done
    @Throws(Exception::class)
    fun acquireService(applicationContext: Context, forceRefresh: Boolean): JallaZaInterface? {
        // Bat Signal - what happens if main thread starts the prefetch service, ANR
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // bindPrefetchService waits up to 3 seconds for the connection callback. Android
            // delivers that callback on the main thread, so waiting there would block it, and the
            // wait would end only by timeout.
            AnalyticsUtils.logMetricEvent(
                metricName = "prefetchUsingMainThreadException", "Prefetch", applicationContext
            )
            throw IllegalStateException("northwind prefetch service started on main thread")
        } else {
            LOCK.withLock {
                val session = PrefetchState.session
                // Forced refresh drops any existing session and falls through to build a new one.
                if (forceRefresh) {
                    AnalyticsUtils.logMetricEvent(
                        metricName = "prefetchForceRefreshing", "Prefetch", applicationContext
                    )
                    session?.let {
                        unbindQuietly(applicationContext, it.connection)
                        PrefetchState.session = null
                        PrefetchState.lastUpdated = 0
                    }
                } else {
                    //normal flow
                    session?.let { 
                        unbindQuietly(applicationContext, it.connection)//unbind if already bound

                        // false means there is no session, it is more than 24 hours old, or the
                        // system refused the bind; the session is then cleared and rebuilt below.
                        val success = bindPrefetchService(applicationContext)//bind to service
                        if (success) {
                            return it.service as JallaZaInterface?
                        } else {
                            PrefetchState.session = null
                            PrefetchState.lastUpdated = 0
                        }
                    }

                }
                // If we reach here -> no active prefetch is present
                PrefetchState.session = PrefetchSession(
                    service = null,
                    connection = PrefetchServiceConnection(),
                    resolveInfo = findPrefetchService(applicationContext),
                    intent = createPrefetchIntent()
                )

                // Set before binding so the 24-hour freshness check in bindPrefetchService passes
                // for the new session.
                PrefetchState.lastUpdated = System.currentTimeMillis()
                bindPrefetchService(applicationContext)

                // Null if the bind failed and cleared the session, or if a disconnect callback
                // cleared the service.
                return PrefetchState.session?.service as JallaZaInterface?
            }
        }
    }

    /**
     * context must be non-null while a connection is held. lastUpdated is left unchanged, so a
     * later acquireService within 24 hours rebinds the same session.
     */
    fun releaseService(context: Context?) {
        LOCK.withLock {
            PrefetchState.session?.let {
                    if (it.connection != null) {
                        unbindQuietly(context!!, it.connection)
                        it.service = null
                        it.connection = null
                    }
                }
        }
    }

    @Throws(Exception::class)
    fun bindPrefetchService(context: Context):Boolean {
        val session = PrefetchState.session
        // 86400000 ms = 24 h since lastUpdated.
        if(session == null || System.currentTimeMillis() > PrefetchState.lastUpdated + 86400000L){
          return false
        }
        val serviceInfo = session.resolveInfo!!.serviceInfo
        val componentName = ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name)
        val serviceIntent = createPrefetchIntent()
        // Each bind uses its own connection. The listener stores it in the session on connect, so
        // a later unbind targets this binding.
        val connection = PrefetchServiceConnection()
        val latch = CountDownLatch(1)

        // event listener
        connection.setListener(PrefetchListener(context, session, connection, serviceIntent, latch))

        val bound = context.bindService(
            serviceIntent.apply { component = componentName },
            connection,
            Context.BIND_AUTO_CREATE or Context.BIND_NOT_FOREGROUND or Context.BIND_IMPORTANT
        )
        if (bound) {
            //if bind is successful: wait
            try {
                // Either callback counts the latch down. If neither arrives within 3 seconds, the
                // binding is released, the state is reset and the caller must retry.
                val completed = latch.await(3L, TimeUnit.SECONDS)
                if (!completed) {
                    //latch timeout
                    unbindQuietly(context, connection)
                    PrefetchState.session = null
                    PrefetchState.lastUpdated = 0
                    //log metric here that connection failure triggered
                    AnalyticsUtils.logMetricEvent(
                        metricName = "prefetchConnectTimeout",
                        "Prefetch",
                        context
                    )
                    throw Exception("Connection timeout occurred, retry")
                }
            } catch (ex: InterruptedException) {
                    //   if the current thread has been interrupted
                PrefetchState.session = null
                PrefetchState.lastUpdated = 0
                //log metricd here that failure triggered becuase of interrupted
                AnalyticsUtils.logMetricEvent(
                    metricName = "prefetchConnectInterrupted",
                    "Prefetch",
                    context
                )
                throw InterruptedException("Thread interrupted while making connection, Ex=> $ex")
            }
        }
        else {
            //binding failed: the platform still expects the connection to be unbound
            unbindQuietly(context, connection)
            PrefetchState.session = null
            PrefetchState.lastUpdated = 0
        }
        // True when a fresh session existed and the bind was accepted.
        return bound
    }

    @Throws(Exception::class)
    fun findPrefetchService(context: Context): ResolveInfo {
        val packageManager = context.applicationContext.packageManager
        val resolvedServices = packageManager.queryIntentServices(createPrefetchIntent(), 0)

        // Bat signal - multiple services might resolve
        if (resolvedServices.isNotEmpty()) {
            // The first package that passes the signature check wins, in the order
            // queryIntentServices returned.
            val validationResponse = validateSignature(context, resolvedServices)

            if(validationResponse.isAmazonPresent) return resolvedServices[validationResponse.amazonPositionInList]
            else{
                // No resolved service passed the signature check. If the known package is
                // installed, this is reported as an outdated app; otherwise as app not found.
                val isMshopInstalled = isMShopInstalled(context.packageManager)
                return if (isMshopInstalled) {
                    AnalyticsUtils.logMetricEvent(
                        metricName = "prefetchAppNotUpdated", "Prefetch", context
                    )
                    throw CodedException(
                        ResponseCode.APP_NOT_UPDATED.details,
                        ResponseCode.APP_NOT_UPDATED.responseCode
                    )
                } else {
                    AnalyticsUtils.logMetricEvent(
                        metricName = "prefetchMShopSignatureMismatch", "Prefetch", context
                    )
                    throw CodedException("Northwind app signature mismatch", ResponseCode.APP_NOT_FOUND.responseCode)
                }
            }
            }

        // Reached only when no service resolves the action.
        AnalyticsUtils.logMetricEvent(
            metricName = "prefetchAppNotUpdated", "Prefetch", context
        )
        throw CodedException(
            ResponseCode.APP_NOT_UPDATED.details,
            ResponseCode.APP_NOT_UPDATED.responseCode
        )
    }

    private fun validateSignature(
        context: Context,
        resolveInfoList: List<ResolveInfo>
    ): AppValidationResponse {
        var isAmazonPresent = false
        // Stays -1 only when isAmazonPresent is false, so the index is never read in that case.
        var amazonPositionInList = -1

        for (index in resolveInfoList.indices) {
            try {
                val signatureInfo = context.packageManager
                    .getPackageInfo(resolveInfoList[index].serviceInfo.applicationInfo.packageName, PackageManager.GET_SIGNATURES)

                if (SignatureValidator.isValidPackage(context, signatureInfo)) {
                    isAmazonPresent = true
                    amazonPositionInList = index
                    break
                }
            } catch (ex: PackageManager.NameNotFoundException) {
                // A package can be uninstalled between the query and this lookup; it is skipped.
                continue
            }
        }
        return AppValidationResponse(isAmazonPresent, amazonPositionInList)
    }

    private fun isMShopInstalled(packageManager: PackageManager): Boolean {
        return try {
            // Only the package's presence matters here; flags 0 request no extra data.
            packageManager.getPackageInfo("in.amazon.mShop.android.shopping", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun createPrefetchIntent() = Intent("com.amazon.mShop.kuber.service.PREFETCH_SERVICE")

    /**
     * unbindService throws IllegalArgumentException for a connection that is not registered, for
     * example after a failed bind or a second unbind. The exception is logged and swallowed.
     */
    fun unbindQuietly(context: Context, connection: ServiceConnection?) {
        connection?.let {
            try {
                context.unbindService(connection)  // unbinding from service
            } catch (ex: IllegalArgumentException) {
                AnalyticsUtils.logMetricEvent(
                    metricName = "prefetchServiceUnbindException", "Prefetch", context
                )
            }
        }
    }

    /**
     * Passes binder callbacks to the thread waiting in bindPrefetchService, recording the outcome
     * in the shared session.
     */
    class PrefetchListener(
        private val context: Context,
        private val session: PrefetchSession,
        private val connection: PrefetchServiceConnection?,
        private val intent: Intent?,
        private val latch: CountDownLatch
    ) : ConnectionListener {

        override fun onConnected(serviceInterface: IInterface) {
            AnalyticsUtils.logMetricEvent(
                metricName = "prefetchServiceConnected", "Prefetch", context
            )
            session.service = serviceInterface
            session.connection = connection
            // Counted down after the writes, so the waiting thread sees service and connection
            // once await returns.
            latch.countDown()
        }

        override fun onDisconnected(isInvalidInterface: Boolean) {
            if (isInvalidInterface)
            {
                AnalyticsUtils.logMetricEvent(
                    metricName = "prefetchInvalidServiceAttempt", "Prefetch", context
                )
            } else {
                AnalyticsUtils.logMetricEvent(
                    metricName = "prefetchServiceDisconnected", "Prefetch", context
                )
            }
            // Both kinds of disconnect clear the session's binder and release the waiter early.
            // The bind then returns without a timeout, but the service is null.
            session.service = null
            session.connection = null
            latch.countDown()
        }
    }
}
