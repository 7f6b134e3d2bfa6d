package com.amazon.apay.commonlib

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.amazon.android.apay.common.exception.APayException
import com.amazon.android.apay.common.model.AmazonPaymentMetadataRequest
import com.amazon.android.apay.common.model.constant.PaymentInstrumentType
import com.amazon.apay.role.SDKPaymentMetadataRoleImpl
import com.amazon.apay.testing.installPackage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentMetadataTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun request(type: PaymentInstrumentType) =
        AmazonPaymentMetadataRequest.Builder().paymentInstrumentType(type).build()

    /**
     * Adds a Main activity that carries the given filter, so intent resolution in the code under
     * test can find the package or pass it over.
     */
    private fun installApp(packageName: String, label: String, version: String, filter: IntentFilter) {
        installPackage(activity, packageName, version, label = label)
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(component, filter)
    }

    @Test
    fun theMetadataListsTheUpiAppsAndTheStoredDeviceDetails() {
        val upi = IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("upi")
            addDataAuthority("pay", null)
        }
        installApp("com.example.upiapp", "UPI App", "3.1", upi)
        // A browser with only an https filter must be left out, which is why the list below has
        // exactly one entry.
        installApp("com.example.browser", "Browser", "1.0", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        // commit writes synchronously, so the value is in place before the fetch reads it.
        activity.getSharedPreferences("AMAZON_DEVICE_DETAILS_FILE", Context.MODE_PRIVATE).edit()
            .putString("AMAZON_DEVICE_DETAILS", "binding-7").commit()

        // WALLET is the type that is accepted; the next test shows that UPI is refused.
        val metadata = JSONObject(SDKPaymentMetadataRoleImpl().fetchPaymentMetadata(request(PaymentInstrumentType.WALLET), activity))

        val apps = metadata.getJSONArray("appDetails")
        assertEquals(1, apps.length())
        val app = apps.getJSONObject(0)
        assertEquals("com.example.upiapp", app.getString("packageName"))
        assertEquals("UPI App", app.getString("applicationName"))
        assertEquals("3.1", app.getString("version"))
        assertEquals("binding-7", metadata.getString("deviceDetails"))
    }

    @Test
    fun anInstrumentOtherThanTheWalletIsRejected() {
        // The cast makes the test fail if nothing is thrown or if the exception is of another
        // type.
        val error = runCatching {
            SDKPaymentMetadataRoleImpl().fetchPaymentMetadata(request(PaymentInstrumentType.UPI), activity)
        }.exceptionOrNull() as APayException
        assertEquals(APayException.ExceptionType.INITIALIZATION_EXCEPTION, error.errorType)
    }
}
