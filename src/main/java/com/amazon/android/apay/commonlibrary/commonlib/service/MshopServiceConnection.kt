/*
 * Receives the bind callbacks for a remote service, keeps its DrabeLioInterface in companion
 * state, and on connection fetches device-binding details and saves them to shared preferences.
 * The companion fields are process-wide, so every instance writes the same walletInterface and
 * isServiceBound. fetchDeviceDetails reaches the service through
 * MshopSignatureUtil.getDeviceBindingDetails, which reads walletInterface, so that field must be
 * set before the task is submitted.
 */
package com.amazon.android.apay.commonlibrary.commonlib.service

import DrabeLio.DrabeLioInterface
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.commonlib.utils.MshopSignatureUtil
import com.amazon.android.apay.commonlibrary.interfaces.model.MshopPackageDetails
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class MshopServiceConnection(private val context: Context) : ServiceConnection {

    companion object {
        @JvmStatic
        var walletInterface: DrabeLioInterface? = null
        /**
         * Set true in onServiceConnected and false in onServiceDisconnected.
         */
        var isServiceBound = false
        /**
         * Holds the most recently submitted lookup and is replaced on each connection.
         */
        var deviceDetailsFuture: Future<String>? = null

        private fun fetchDeviceDetails(mshopPackageDetails: MshopPackageDetails): String {
            val versionMajor = mshopPackageDetails.majorVersion
            val versionMinor = mshopPackageDetails.releaseVersion
            var deviceDetails: String = ""

            // Needs isMshop plus a major version above 26, or exactly 26 with a release of at
            // least 22. For example, 26.21 fails, while 26.22 and 27.0 pass.
            val isMshopVersionSupportedForBind =
                mshopPackageDetails.isMshop &&
                        versionMajor != null &&
                        (versionMajor > 26 ||
                        (versionMajor == 26 &&
                                versionMinor != null && versionMinor >= 22))

            // Check if the installed mShop version is supported
            if (isMshopVersionSupportedForBind) {
                deviceDetails = MshopSignatureUtil.getDeviceBindingDetails()
            } else {
                InstrumentUtil.addMetricEvent(
                    "getDeviceDetailsMshopNotInstalled",
                    "BoundService"
                )
            }
            // Stays empty when the version check fails or the service returns nothing.
            return deviceDetails
        }

        private fun shutdownExecutor(mshopServiceConnection: MshopServiceConnection) {
            mshopServiceConnection.executor.shutdown()
        }
    }

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    init {
        // Shuts down the single worker thread when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { shutdownExecutor(this) })
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        isServiceBound = true
        // Uses the local object if the binder lives in this process and otherwise wraps it in a
        // proxy; a null binder leaves walletInterface null.
        walletInterface = service?.run {
            queryLocalInterface("DrabeLio.DrabeLioInterface") as? DrabeLioInterface
                ?: DrabeLioInterface.Stub.Proxy(this)
        }
        val mshopPackageDetails = MshopSignatureUtil.getMshopPackageDetails(context)
        // get() blocks this callback until the worker returns, so the string is ready before it is
        // saved.
        deviceDetailsFuture = executor.submit(Callable { fetchDeviceDetails(mshopPackageDetails) })
        context
            .getSharedPreferences("AMAZON_DEVICE_DETAILS_FILE", Context.MODE_PRIVATE)
            .edit()
            .putString("AMAZON_DEVICE_DETAILS", deviceDetailsFuture!!.get())
            .apply()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        InstrumentUtil.addMetricEvent(
            "boundOnServiceDisConnected",
            "BoundService",
            context
        )
        walletInterface = null
        isServiceBound = false
    }
}
