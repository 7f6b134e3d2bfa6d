package com.amazon.apay.commonlib

import DrabeLio.DrabeLioInterface
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import com.amazon.android.apay.commonlibrary.commonlib.service.MshopServiceConnection
import com.amazon.apay.commonlib.manager.BoundServiceManager
import com.amazon.apay.interfaces.model.AppInitializationException
import com.amazon.apay.testing.SHOPPING_APP
import com.amazon.apay.testing.installPackage
import com.amazon.apay.testing.otherCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoundServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * getString's default here is null, yet the older-app test expects "", so the connection
     * writes an empty value even when it asks nothing.
     */
    private fun storedDeviceDetails() = app.getSharedPreferences("AMAZON_DEVICE_DETAILS_FILE", Context.MODE_PRIVATE)
        .getString("AMAZON_DEVICE_DETAILS", null)

    /** Connects as Android does once the shopping app's wallet service is bound. */
    private fun connectWalletService(shoppingAppVersion: String): String? {
        // asked stays null unless queryAgreement is called, which is how the older-app test shows
        // the service was never asked.
        var asked: String? = null
        installPackage(app, SHOPPING_APP, shoppingAppVersion)
        val wallet = object : DrabeLioInterface.Stub() {
            override fun queryAgreement(agreementId: String): String {
                asked = agreementId
                return """{"deviceBindingId":"binding-1"}"""
            }
        }
        // Delivers the stub as Android would once the bind succeeds, so no real bind takes place.
        MshopServiceConnection(app).onServiceConnected(ComponentName(SHOPPING_APP, "WalletService"), wallet)
        return asked
    }

    @Test
    fun aSupportedShoppingAppsDeviceBindingDetailsAreStored() {
        val asked = connectWalletService("26.22.0.1")
        // The agreement id handed to queryAgreement names getDeviceBindingDetails.
        assertTrue(asked!!.contains("getDeviceBindingDetails"))
        assertEquals("""{"deviceBindingId":"binding-1"}""", storedDeviceDetails())
    }

    @Test
    fun anOlderShoppingAppIsNotAskedAndNothingIsStored() {
        assertEquals(null, connectWalletService("26.21.9.0"))
        assertEquals("", storedDeviceDetails())
    }

    @Test
    fun aPrefetchServiceSignedByAnotherCertificateIsNotBound() {
        installPackage(app, SHOPPING_APP, "26.22.0.1", otherCertificate(),
            serviceAction = "com.amazon.mShop.kuber.service.PREFETCH_SERVICE")
        // the signer is there to be checked
        assertNotNull(app.packageManager.getPackageInfo(SHOPPING_APP, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo)
        BoundServiceManager().createBoundServiceConnection(app)
        // No bind was attempted, so Robolectric recorded no connection.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test(expected = AppInitializationException::class)
    fun aContextThatIsNeitherAnActivityNorTheApplicationIsRejected() {
        // A ContextWrapper around the application is neither an Activity nor the Application
        // itself, so createBoundServiceConnection throws AppInitializationException.
        BoundServiceManager().createBoundServiceConnection(ContextWrapper(app))
    }
}
