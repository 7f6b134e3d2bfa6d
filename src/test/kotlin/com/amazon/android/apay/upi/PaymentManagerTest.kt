package com.amazon.android.apay.upi

import android.app.Activity
import android.content.ComponentName
import com.amazon.android.apay.common.exception.APayException
import com.amazon.android.apay.common.model.AmazonPaymentRequest
import com.amazon.android.apay.common.model.constant.PaymentInstrumentType
import com.amazon.android.apay.upi.manager.PaymentManager
import com.amazon.apay.testing.SHOPPING_APP
import com.amazon.apay.testing.installPackage
import com.amazon.apay.testing.otherCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentManagerTest {
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    private fun chargeIntent(url: String) = PaymentManager().getAmazonPayIntent(
        AmazonPaymentRequest.Builder().paymentInstrumentType(PaymentInstrumentType.UPI).paymentUrl(url).build(),
        activity
    )

    @Test(expected = IllegalArgumentException::class)
    fun aPayUrlThatIsNotUpiIsRejected() {
        chargeIntent("https://pay.example/?pa=shop@upi")
    }

    @Test
    fun aShoppingAppSignedByAnotherCertificateIsNotFound() {
        installPackage(activity, SHOPPING_APP, "26.22.0.1", otherCertificate())
        shadowOf(activity.packageManager).addActivityIfNotPresent(
            ComponentName(SHOPPING_APP, "com.amazon.mShop.kuber.rendering.activity.KuberRenderingActivity")
        )
        val error = runCatching { chargeIntent("upi://pay?pa=shop@upi&am=10") }.exceptionOrNull() as APayException
        assertEquals(APayException.ExceptionType.APP_NOT_FOUND, error.errorType)
    }
}
