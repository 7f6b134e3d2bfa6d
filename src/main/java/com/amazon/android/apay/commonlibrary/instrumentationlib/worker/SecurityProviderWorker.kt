package com.amazon.android.apay.commonlibrary.instrumentationlib.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import java.security.Security
import javax.net.ssl.SSLContext

class SecurityProviderWorker(
    val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        // If the provider is already registered, installing and reordering are skipped.
        val tlsProvider = Security.getProvider("GmsCore_OpenSSL")
        if (tlsProvider != null) {
            return Result.success()
        }
        try {
            // Install the Play services security provider
            ProviderInstaller.installIfNeeded(context)
            // Runs only when the install returns without an exception.
            adjustProviderPriority()
        } catch (googleException: GooglePlayServicesRepairableException) {
            // Google Play services is out of date, disabled, etc.; treated as success
        } catch (exception: GooglePlayServicesNotAvailableException) {
            // Google Play services is not available
            return Result.failure()
        }
        // A repairable error also ends here as success.
        return Result.success()
    }

    fun adjustProviderPriority() {
        val gmsProvider = Security.getProvider("GmsCore_OpenSSL")

        try {
            // Remove the provider
            Security.removeProvider("GmsCore_OpenSSL")

            // Re-add the provider with a low priority, near the end of the list of providers
            val newPriority = Security.getProviders().size
            // Positions are 1-based, and the size is taken after removal, so the provider lands
            // second to last: with 5 providers, 4 remain and it goes to position 4, pushing the
            // old last one to 5.
            Security.insertProviderAt(gmsProvider, newPriority)

        } catch (e: Exception) {
            // The provider order stays as it is
        }

        // Now check the TLS provider again
        val sslContext = SSLContext.getInstance("TLS")
        val currentProvider = sslContext.provider.name
    }

    companion object {
        val className = SecurityProviderWorker::class.simpleName
    }
}
