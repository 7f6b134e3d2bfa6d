/*
 * Robolectric tests for the Java browsing screen started straight from a BrowsingRequest extra.
 * They check which browser intent it opens, how it finishes after a redirect, a plain return or
 * missing extras, and how it installs and later removes its default uncaught-exception handler.
 */
package com.amazon.android.apay.commonlibrary.browsinglib

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import com.amazon.android.apay.commonlibrary.browsinglib.activity.BrowsingActivity
import com.amazon.android.apay.commonlibrary.browsinglib.activity.RedirectUriReceiverActivity
import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError
import com.amazon.apay.testing.comeBackFromBrowser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The Java browsing screen of com.amazon.android.apay.commonlibrary. */
@RunWith(RobolectricTestRunner::class)
class JavaBrowsingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val payUrl = "https://pay.example/checkout?session=42"
    /**
     * A no-op handler is made the default when the test class is built, so onDestroy's restore can
     * be checked against this exact object.
     */
    private val previousHandler = Thread.UncaughtExceptionHandler { _, _ -> }.also { Thread.setDefaultUncaughtExceptionHandler(it) }

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    private fun launch(): ActivityController<BrowsingActivity> {
        val intent = Intent(app, BrowsingActivity::class.java)
            .putExtra("BrowsingActivityRequest", BrowsingRequest(payUrl, "M1", "stitch-1", "#123456"))
        return Robolectric.buildActivity(BrowsingActivity::class.java, intent).setup()
    }

    private fun openedBrowser(activity: Activity): Intent {
        // Lets the work the screen queued on the main looper within 100 ms run, then checks that
        // the browser intent carries the pay URL and both SDK headers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(payUrl, opened.dataString)
        val headers = opened.getBundleExtra("com.android.browser.headers")!!
        assertEquals("M1", headers.getString("x-amz-sdk-client-id"))
        assertEquals("stitch-1", headers.getString("x-amz-sdk-stitching-id"))
        return opened
    }

    @Test
    fun opensTheExternalBrowserWithoutCustomTabsAndACustomTabWithThem() {
        // Without a custom-tabs service no package is set. The registration below stays for the
        // rest of the test, so the second launch must come after it.
        assertNull(openedBrowser(launch().get()).`package`)

        val chrome = ComponentName("com.android.chrome", "org.chromium.CustomTabsService")
        shadowOf(app.packageManager).addServiceIfNotPresent(chrome)
        shadowOf(app.packageManager).addIntentFilterForService(chrome, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        // A fresh launch is needed because the first screen already opened its browser.
        assertEquals("com.android.chrome", openedBrowser(launch().get()).`package`)
    }

    @Test
    fun aRedirectThroughItsReceiverFinishesWithTheUri() {
        val controller = launch()
        openedBrowser(controller.get())
        val redirect = Uri.parse("merchant://apay/return?status=ok")
        val shadow = shadowOf(controller.comeBackFromBrowser(RedirectUriReceiverActivity::class.java, redirect))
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
        // Unlike the other browsing screen, the error comes back as a parcelled AmazonPayError,
        // read through its CREATOR.
        assertEquals("PAYMENT_ERROR", shadow.resultIntent.getParcelableExtra<AmazonPayError>("ERROR")!!.code)
    }

    @Test
    fun startedWithoutExtrasItCancelsAtOnce() {
        // Only create() runs, so without the request extra the screen finishes in onCreate, before
        // it ever resumes.
        val activity = Robolectric.buildActivity(BrowsingActivity::class.java, Intent(app, BrowsingActivity::class.java)).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("PAYMENT_ERROR", shadowOf(activity).resultIntent.getParcelableExtra<AmazonPayError>("ERROR")!!.code)
    }

    @Test
    fun onDestroyPutsThePreviousDefaultHandlerBack() {
        val controller = launch()
        // While the screen lives, its own exceptionHandler is the process default.
        assertSame(controller.get().exceptionHandler, Thread.getDefaultUncaughtExceptionHandler())
        controller.destroy()
        // destroy puts back whatever was the default at launch, here the no-op handler set at
        // construction.
        assertSame(previousHandler, Thread.getDefaultUncaughtExceptionHandler())
    }
}
