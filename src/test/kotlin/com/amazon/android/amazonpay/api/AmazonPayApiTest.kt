/*
 * Robolectric tests that drive the public entry points from a plain activity and check what they
 * start, return or record. Several jobs finish on other threads, so assertions that follow them
 * poll with eventually until the recorded metric events or the queued upload appear. setUp resets
 * the process-wide state, and the default uncaught-exception handler is put back after each test,
 * so tests don't see each other's state.
 */
package com.amazon.android.amazonpay.api

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.work.impl.WorkManagerImpl
import com.amazon.android.amazonpay.operation.AmazonPayCharge
import com.amazon.android.amazonpay.operation.AmazonPayUPI
import com.amazon.android.apay.browsinglib.activity.BrowsingActivity
import com.amazon.android.apay.common.exception.APayException
import com.amazon.android.apay.common.model.AmazonPaymentMetadataRequest
import com.amazon.android.apay.common.model.AmazonPaymentRequest
import com.amazon.android.apay.common.model.PrefetchRequest
import com.amazon.android.apay.common.model.constant.APayConstants
import com.amazon.android.apay.common.model.constant.PaymentInstrumentType
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayAuthorizationRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayCallback
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError
import com.amazon.apay.commonlib.manager.AppConfigManager
import com.amazon.apay.instrumentationlib.logger.KuberMetricEventsLogger
import com.amazon.apay.instrumentationlib.writer.EventFileStore
import com.amazon.apay.testing.initTestWorkManager
import com.amazon.apay.testing.PREFETCH_SERVICE
import com.amazon.apay.testing.SHOPPING_APP
import com.amazon.apay.testing.forgetRemoteConfigurationManagers
import com.amazon.apay.testing.installPackage
import com.amazon.apay.testing.otherCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Each job of the API, called as a merchant's app calls it from its activity. */
@RunWith(RobolectricTestRunner::class)
class AmazonPayApiTest {
    /**
     * Saved at construction, before any test code runs, so restoreHandler can undo a handler that
     * a screen installs.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val payUrl = "https://pay.example/checkout?session=42"

    @Before
    fun setUp() {
        // queuedUploadMetadata reads WorkManagerImpl.getInstance, so a WorkManager must exist
        // before the library enqueues anything.
        initTestWorkManager(activity.application)
        KuberMetricEventsLogger.clear()
        forgetRemoteConfigurationManagers()
        // each test is a new app process: no merchant id kept from an earlier one
        AmazonPay::class.java.getDeclaredField("merchantId").apply { isAccessible = true }.set(null, "")
    }

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    /**
     * Calls block every 20 ms for up to 10 s and returns its first non-null result, treating a
     * throw or a null as not ready yet. A result ready after 150 ms is taken on about the eighth
     * call, and none at all ends in AssertionError "no <what>".
     */
    private fun <T> eventually(what: String, block: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            runCatching(block).getOrNull()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no $what")
    }

    /** The metric events recorded so far, and the merchant id that their queued upload carries. */
    private fun metricEvents() = EventFileStore(activity).let { store ->
        store.getFileList("MetricEvent").joinToString { store.readFile(it, "MetricEvent") }
    }

    private fun queuedUploadMetadata(): String {
        val workManager = WorkManagerImpl.getInstance(activity)
        return eventually("queued upload") {
            // single() throws while zero or several uploads exist, which eventually treats as not
            // yet, and the REPLACE policy keeps the count at one.
            val upload = workManager.getWorkInfosForUniqueWork("MetricEventsRecordsPublisherWorker").get().single()
            // WorkInfo exposes output data but not input, so the input is read from the stored
            // WorkSpec instead.
            workManager.workDatabase.workSpecDao().getWorkSpec(upload.id.toString())?.input?.getString("clientAdditionalMetadata")
        }
    }

    /**
     * With no pairs the data map is empty, so the request carries no merchant id.
     */
    private fun payment(type: PaymentInstrumentType, url: String, vararg data: Pair<String, Any>) =
        AmazonPaymentRequest.Builder().paymentInstrumentType(type).paymentUrl(url).data(hashMapOf(*data)).build()

    private fun installSignedByAnother(withRenderingScreen: Boolean = false) {
        // Installs the shopping app signed with otherCertificate() and offering a service for
        // PREFETCH_SERVICE, so the tests see how the entry points treat a shopping app under
        // another signature.
        installPackage(activity, SHOPPING_APP, "26.22.0.1", otherCertificate(), serviceAction = PREFETCH_SERVICE)
        // Adding the rendering activity lets an intent aimed at it resolve in the package manager.
        if (withRenderingScreen) shadowOf(activity.packageManager).addActivityIfNotPresent(
            ComponentName(SHOPPING_APP, "com.amazon.mShop.kuber.rendering.activity.KuberRenderingActivity")
        )
    }

    @Test
    fun initSetsUpTheMetricsFillsTheConfigurationAndBindsNoUntrustedApp() {
        installSignedByAnother()
        // A blank merchant id, and the assertion below shows the upload then carries the app's
        // package name instead.
        AmazonPay.init(" ", activity)

        // both connections record their end as metric events
        eventually("connections") {
            metricEvents().takeIf { it.contains("boundServiceConnectionCompleted") && it.contains("appConfigInitializationComplete") }
        }
        // No service connection is left bound once both connections have recorded their end.
        assertTrue(shadowOf(activity.application).boundServiceConnections.isEmpty())
        assertEquals(0, AppConfigManager().getConfigData(activity, activity.packageName).length())

        // the queued upload carries the merchant id (each new event replaces it)
        assertEquals("""{"MerchantId":"${activity.packageName}"}""", queuedUploadMetadata())
    }

    @Test
    fun theMerchantIdGivenToInitStaysForTheCallsThatGiveNone() {
        AmazonPay.init("MERCHANT-7", activity)
        // runCatching keeps a throw from this call from ending the test, since only its effect on
        // the kept merchant id matters.
        runCatching { AmazonPay.getTransactionIntent(payment(PaymentInstrumentType.WALLET, payUrl), activity) }
        AmazonPay.getPaymentMetaData(AmazonPaymentMetadataRequest.Builder().paymentInstrumentType(PaymentInstrumentType.WALLET).build(), activity)
        // init's connections and the metadata's own have ended
        eventually("connections") {
            // Counting matches, which contains cannot do, tells the init's configuration event
            // apart from the metadata call's second one.
            metricEvents().takeIf { Regex("appConfigInitializationComplete").findAll(it).count() == 2 && it.contains("boundServiceConnectionCompleted") }
        }
        // The later calls gave no merchant id, yet the upload still carries the one from init.
        assertEquals("""{"MerchantId":"MERCHANT-7"}""", queuedUploadMetadata())
    }

    @Test
    fun getPaymentMetaDataListsTheUpiAppsAndTheDeviceDetails() {
        installPackage(activity, "com.example.upiapp", "3.1", label = "UPI App")
        val upiScreen = ComponentName("com.example.upiapp", "com.example.upiapp.Pay")
        shadowOf(activity.packageManager).addActivityIfNotPresent(upiScreen)
        // The app gets an activity answering VIEW and BROWSABLE for upi: URIs, and the metadata
        // then lists it first in appDetails.
        shadowOf(activity.packageManager).addIntentFilterForActivity(upiScreen, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("upi")
        })
        // commit writes synchronously, so the stored device details are in place before
        // getPaymentMetaData reads them back into deviceDetails.
        activity.getSharedPreferences("AMAZON_DEVICE_DETAILS_FILE", Context.MODE_PRIVATE).edit()
            .putString("AMAZON_DEVICE_DETAILS", "binding-7").commit()
        val request = AmazonPaymentMetadataRequest.Builder().paymentInstrumentType(PaymentInstrumentType.WALLET)
            .data(hashMapOf(APayConstants.MERCHANT_ID to "M1")).build()

        val metadata = JSONObject(AmazonPay.getPaymentMetaData(request, activity))

        assertEquals("com.example.upiapp", metadata.getJSONArray("appDetails").getJSONObject(0).getString("packageName"))
        assertEquals("binding-7", metadata.getString("deviceDetails"))
    }

    @Test
    fun startTransactionStartsTheBrowsingScreenOrTheShoppingAppForAResult() {
        val wallet = payment(PaymentInstrumentType.WALLET, payUrl, APayConstants.MERCHANT_ID to "M1")
        AmazonPay.startTransaction(wallet, activity, 7)
        // nextStartedActivityForResult removes the record it returns, so the second read below
        // sees only the charge's start.
        val browsing = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, browsing.requestCode)
        // With no shopping app installed, the wallet payment goes to the browsing screen under the
        // caller's request code.
        assertEquals(BrowsingActivity::class.java.name, browsing.intent.component!!.className)
        assertEquals(payUrl, browsing.intent.getStringExtra("PAY_URL"))

        installSignedByAnother(withRenderingScreen = true)
        // Once the shopping app and its rendering activity exist, the same wallet request starts
        // the shopping app instead.
        AmazonPayCharge.startTransaction(wallet, activity, 8)
        val shoppingApp = shadowOf(activity).nextStartedActivityForResult
        assertEquals(8, shoppingApp.requestCode)
        assertEquals(SHOPPING_APP, shoppingApp.intent.component!!.packageName)
    }

    @Test
    fun startTransactionRejectsUpiAndAMissingMerchantId() {
        val upi = runCatching {
            AmazonPay.startTransaction(payment(PaymentInstrumentType.UPI, "upi://pay?pa=a@upi", APayConstants.MERCHANT_ID to "M1"), activity, 7)
        }.exceptionOrNull() as AmazonPayError
        assertEquals("PAYMENT_ERROR", upi.code)
        // The same wallet payment without MERCHANT_ID in its data is rejected with
        // IllegalArgumentException.
        val noMerchant = runCatching { AmazonPay.startTransaction(payment(PaymentInstrumentType.WALLET, payUrl), activity, 7) }
        assertTrue(noMerchant.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun getTransactionIntentGivesTheIntentAndItsViewType() {
        val result = AmazonPay.getTransactionIntent(payment(PaymentInstrumentType.WALLET, payUrl, APayConstants.MERCHANT_ID to "M1"), activity)
        val intent = result["INTENT"] as Intent
        assertEquals(BrowsingActivity::class.java.name, intent.component!!.className)
        assertEquals(payUrl, intent.getStringExtra("PAY_URL"))
        // With no shopping app installed, the view type is the browser one.
        assertEquals(APayConstants.VIEW_TYPE_BROWSER, result[APayConstants.VIEW_TYPE])
    }

    @Test
    fun authorizationAndSignOutGoThroughTheSignInLibrary() {
        val intent = AmazonPay.getAuthorizationIntent(AmazonPayAuthorizationRequest("client-1", "challenge", listOf("profile")), activity)
        assertEquals("client-1", intent.getStringExtra("CLIENT_ID"))
        assertEquals("challenge", intent.getStringExtra("CODE_CHALLENGE"))
        assertEquals(listOf("profile"), intent.getStringArrayListExtra("ADDITIONAL_AUTH_SCOPES"))

        AmazonPay.startAuthorize("client-1", "challenge", activity, 9, listOf("profile"))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(9, started.requestCode)
        // filterEquals ignores extras, so the client id extra is compared on its own.
        assertTrue(started.intent.filterEquals(intent) && started.intent.getStringExtra("CLIENT_ID") == "client-1")

        var outcome: String? = null
        AmazonPay.signOut("client-1", object : AmazonPayCallback {
            override fun onSuccess() { outcome = "success" }
            override fun onError(error: AmazonPayError) { outcome = error.code }
        }, activity)
        // Checked right after signOut returns, so here the callback has already run by the time
        // the call returns.
        assertEquals("success", outcome)
    }

    @Test
    fun getChargeIntentChecksTheUrlTheShoppingAppAndTheInstrument() {
        installSignedByAnother(withRenderingScreen = true)
        // A UPI charge with an https URL fails as a bad argument, while a upi: URL gets past that
        // check to the app lookup below.
        val badUrl = runCatching { AmazonPayCharge.getChargeIntent(payment(PaymentInstrumentType.UPI, payUrl), activity) }
        assertTrue(badUrl.exceptionOrNull() is IllegalArgumentException)
        val noApp = runCatching {
            AmazonPayCharge.getChargeIntent(payment(PaymentInstrumentType.UPI, "upi://pay?pa=shop@upi&am=10"), activity)
        }.exceptionOrNull() as APayException
        // Even with the shopping app and its rendering activity installed under another signature,
        // the charge reports APP_NOT_FOUND.
        assertEquals(APayException.ExceptionType.APP_NOT_FOUND, noApp.errorType)
        val wallet = runCatching { AmazonPayCharge.getChargeIntent(payment(PaymentInstrumentType.WALLET, payUrl), activity) }
        // A wallet payment has no charge intent and throws UnsupportedOperationException.
        assertTrue(wallet.exceptionOrNull() is UnsupportedOperationException)
    }

    @Test
    fun prefetchOffTheMainThreadAnswersForAMissingOrUntrustedShoppingApp() {
        val request = PrefetchRequest("UPI", "preFetch")
        // Runs on its own executor thread, since the test is about prefetch off the main thread,
        // and the 30 s bound keeps a hung prefetch from hanging the test.
        fun prefetch() = Executors.newSingleThreadExecutor().submit(Callable { AmazonPayUPI.prefetch(request, activity) })
            .get(30, TimeUnit.SECONDS)
        // The code is 404 with no shopping app, and 410 once the app is installed under another
        // signature.
        assertEquals(404, prefetch().responseCode)
        installSignedByAnother()
        assertEquals(410, prefetch().responseCode)
    }
}
