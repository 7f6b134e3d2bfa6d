/*
 * Robolectric tests for the browsing screen. Each test launches it through BrowsingManager's
 * intent from a plain caller, then checks the browser intent it starts, the result it finishes
 * with after a redirect or a plain return, and that recreation opens nothing twice.
 */
package com.amazon.android.apay.browsinglib

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import com.amazon.android.apay.browsinglib.activity.BrowsingActivity
import com.amazon.android.apay.browsinglib.activity.RedirectUriReceiverActivity
import com.amazon.android.apay.browsinglib.manager.BrowsingManager
import com.amazon.android.apay.common.model.AmazonPaymentRequest
import com.amazon.android.apay.common.model.constant.APayConstants
import com.amazon.android.apay.common.model.constant.PaymentInstrumentType
import com.amazon.apay.testing.comeBackFromBrowser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowsingActivityTest {
    private val payUrl = "https://pay.example/checkout?session=42"

    /**
     * setup() runs create, start and resume, so the first resume, which opens the browser, has
     * already happened when this returns.
     */
    private fun launch(): ActivityController<BrowsingActivity> {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        val request = AmazonPaymentRequest.Builder()
            .paymentInstrumentType(PaymentInstrumentType.WALLET)
            .paymentUrl(payUrl)
            .data(hashMapOf(APayConstants.MERCHANT_ID to "M1", APayConstants.CUSTOM_TAB_TOOLBAR_COLOR to "#123456"))
            .build()
        val intent = BrowsingManager().createBrowsingIntent(caller, request)
        return Robolectric.buildActivity(BrowsingActivity::class.java, intent).setup()
    }

    private fun openedBrowser(activity: Activity): Intent? {
        // Runs the work the screen queued on the main looper within 100 ms before reading what it
        // started, and a null result means nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return shadowOf(activity).nextStartedActivity
    }

    private fun assertSdkHeaders(opened: Intent, activity: BrowsingActivity) {
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(payUrl, opened.dataString)
        // The SDK headers ride in the Bundle under the browser headers extra, with the client id
        // from the merchant id and the stitching id from the view model.
        val headers = opened.getBundleExtra("com.android.browser.headers")!!
        assertEquals("M1", headers.getString("x-amz-sdk-client-id"))
        assertEquals(activity.activityViewModel.stitchingId, headers.getString("x-amz-sdk-stitching-id"))
    }

    @Test
    fun firstResumeOpensThePayUrlInTheExternalBrowserWithoutCustomTabs() {
        val activity = launch().get()
        val opened = openedBrowser(activity)!!
        assertSdkHeaders(opened, activity)
        // With no package set, the intent is left to any app that handles the URL, started in a
        // new task.
        assertNull(opened.`package`)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun firstResumeOpensACustomTabWhenChromeOffersTheService() {
        val chrome = ComponentName("com.android.chrome", "org.chromium.CustomTabsService")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addServiceIfNotPresent(chrome)
        // Registering a service for the custom tabs action is enough for the screen to treat that
        // package as a custom-tabs provider and target it.
        pm.addIntentFilterForService(chrome, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        val activity = launch().get()
        val opened = openedBrowser(activity)!!
        assertSdkHeaders(opened, activity)
        assertEquals("com.android.chrome", opened.`package`)
    }

    @Test
    fun redirectThroughTheReceiverFinishesWithTheUri() {
        val controller = launch()
        openedBrowser(controller.get())
        val redirect = Uri.parse("merchant://apay/return?status=ok")
        val activity = controller.comeBackFromBrowser(RedirectUriReceiverActivity::class.java, redirect)
        val shadow = shadowOf(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals(redirect, shadow.resultIntent.getParcelableExtra<Uri>("SUCCESS"))
    }

    @Test
    fun comingBackWithoutARedirectCancelsWithAPaymentError() {
        val controller = launch()
        openedBrowser(controller.get())
        val activity = controller.comeBackFromBrowser()
        val shadow = shadowOf(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadow.resultCode)
        // Here the error arrives as a JSON string in ERROR, whose ERROR_TYPE is PAYMENT_ERROR.
        val error = JSONObject(shadow.resultIntent.getStringExtra("ERROR")!!)
        assertEquals("PAYMENT_ERROR", error.getString("ERROR_TYPE"))
    }

    @Test
    fun recreatedActivityDoesNotOpenTheBrowserAgain() {
        val controller = launch()
        assertTrue(openedBrowser(controller.get()) != null)
        // The first launch was already read off above, so a null here means the recreated instance
        // started nothing.
        controller.recreate()
        assertNull(openedBrowser(controller.get()))
    }
}
