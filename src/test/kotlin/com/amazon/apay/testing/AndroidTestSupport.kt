/*
 * Helpers shared by the Robolectric tests, so each test can set up the device state that the code
 * under test looks for. Packages, with an optional signer, label, and service for an intent
 * action, go into Robolectric's shadow package manager. WorkManager runs work on the calling
 * thread, and RemoteConfigurationManager's static instance cache is cleared between tests. The
 * certificate used for "signed by another" comes from the receiver program's PKCS12 truststore, so
 * it is a real certificate that differs from the shopping app's signer.
 */
package com.amazon.apay.testing

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.security.KeyStore

const val SHOPPING_APP = "in.amazon.mShop.android.shopping"
const val PREFETCH_SERVICE = "com.amazon.mShop.kuber.service.PREFETCH_SERVICE"

/** The customer comes back from the browser: through the screen's redirect receiver when it redirects. */
fun <T : Activity> ActivityController<T>.comeBackFromBrowser(receiver: Class<out Activity>? = null, redirect: Uri? = null): T {
    // Pauses and stops the screen, as happens when the browser comes to the front.
    pause().stop()
    if (receiver != null) {
        // Builds the redirect receiver with a VIEW intent for the redirect URI; the receiver
        // forwards by starting another activity.
        val forwarded = Robolectric.buildActivity(receiver, Intent(Intent.ACTION_VIEW, redirect)).setup().get()
        // The intent the receiver started is delivered to the stopped screen as a new intent
        // before the screen restarts.
        newIntent(shadowOf(forwarded).nextStartedActivity)
    }
    // Restarts, starts and resumes the screen, bringing it back to the foreground, then returns
    // the activity.
    return restart().start().resume().get()
}

/** WorkManager for tests: work runs on the thread that enqueues it (delayed work waits). */
fun initTestWorkManager(context: Context) = WorkManagerTestInitHelper.initializeTestWorkManager(
    context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
)

/** Each test starts without the remote configuration manager of an earlier test's application. */
fun forgetRemoteConfigurationManagers() {
    // INSTANCES is a static field, so it is read with get(null) and cleared in place; the cast
    // fails if the field is not a mutable map.
    RemoteConfigurationManager::class.java.getDeclaredField("INSTANCES")
        .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
}

/** A real certificate that is not the shopping app's: the metrics stand-in's TLS certificate. */
fun otherCertificate(): Signature {
    val store = KeyStore.getInstance("PKCS12")
    // The path is relative to the working directory that the tests run in.
    File("stubs/metrics-service/truststore.p12").inputStream().use { store.load(it, "changeit".toCharArray()) }
    // Takes the certificate under the first alias, in its encoded form, as the signature bytes.
    return Signature(store.getCertificate(store.aliases().nextElement()).encoded)
}

/** Installs a package in Robolectric's package manager, optionally with a service for an action. */
fun installPackage(
    context: Context,
    packageName: String,
    versionName: String,
    signature: Signature? = null,
    label: String = packageName,
    serviceAction: String? = null
) {
    val info = PackageInfo().apply {
        this.packageName = packageName
        this.versionName = versionName
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
        // Both the older signatures field and signingInfo are set, so code that reads either one
        // sees the same certificate; with no signature, both stay null.
        signatures = signature?.let { arrayOf(it) }
        // SigningInfo is filled in through its shadow, since the class offers no public setter for
        // its signers.
        signingInfo = signature?.let { SigningInfo().apply { shadowOf(this).setSignatures(arrayOf(it)) } }
    }
    val packageManager = shadowOf(context.packageManager)
    packageManager.installPackage(info)
    if (serviceAction != null) {
        // The service class is always packageName.PrefetchService, whatever the action; this
        // matches prefetchService in PrefetchTest.
        val service = ComponentName(packageName, "$packageName.PrefetchService")
        packageManager.addServiceIfNotPresent(service)
        // The filter holds only the action, so queryIntentServices(Intent(action)) resolves to
        // this service.
        packageManager.addIntentFilterForService(service, IntentFilter(serviceAction))
    }
}
