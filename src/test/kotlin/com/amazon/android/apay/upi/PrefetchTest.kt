package com.amazon.android.apay.upi

import JallaZa.JallaZaInterface
import android.content.ComponentName
import android.content.Context
import android.os.Binder
import android.os.IInterface
import com.amazon.android.apay.common.model.PrefetchRequest
import com.amazon.android.apay.common.model.PrefetchResponse
import com.amazon.android.apay.upi.manager.PreFetchManager
import com.amazon.android.apay.upi.service.ConnectionListener
import com.amazon.android.apay.upi.service.PrefetchManager
import com.amazon.android.apay.upi.service.PrefetchServiceConnection
import com.amazon.apay.testing.SHOPPING_APP
import com.amazon.apay.testing.installPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PrefetchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val request = PrefetchRequest("UPI", "preFetch")

    private fun prefetchOffTheMainThread(): PrefetchResponse =
        Executors.newSingleThreadExecutor().submit(Callable { PreFetchManager().preFetch(request, app) })
            .get(30, TimeUnit.SECONDS)

    @Test
    fun shoppingAppWithoutPrefetchServiceAnswers410() {
        installPackage(app, SHOPPING_APP, "26.22.0.1")
        assertEquals(410, prefetchOffTheMainThread().responseCode)
    }

    @Test
    fun theMainThreadIsRefused() {
        installPackage(app, SHOPPING_APP, "26.22.0.1")
        assertEquals(420, PreFetchManager().preFetch(request, app).responseCode)
        val refused = runCatching { PrefetchManager().acquireService(app, false) }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)
    }

    private class Listener : ConnectionListener {
        var service: IInterface? = null
        var invalid: Boolean? = null
        override fun onConnected(serviceInterface: IInterface) {
            service = serviceInterface
        }

        override fun onDisconnected(istInvalidInterface: Boolean) {
            invalid = istInvalidInterface
        }
    }

    private fun connect(binder: Binder): Listener {
        val listener = Listener()
        PrefetchServiceConnection().apply { setListener(listener) }
            .onServiceConnected(ComponentName(SHOPPING_APP, "PrefetchService"), binder)
        return listener
    }

    /** The reply is parsed where the prefetch asks the service: PreFetchManager.requestFromMShop. */
    private fun ask(service: JallaZaInterface): PrefetchResponse =
        PreFetchManager::class.java.getDeclaredMethod(
            "requestFromMShop", PrefetchManager::class.java, JallaZaInterface::class.java,
            PrefetchRequest::class.java, Context::class.java
        ).apply { isAccessible = true }.invoke(PreFetchManager(), PrefetchManager(), service, request, app) as PrefetchResponse

    @Test
    fun theServicesReplyIsParsedIntoAPrefetchResponse() {
        var asked: String? = null
        val service = object : JallaZaInterface.Stub() {
            override fun getDetailsForInstruments(instruments: String): String? {
                asked = instruments
                return if (instruments.contains("preFetch"))
                    """{"responseValue":true,"responseCode":200,"responseDetails":"eligible"}""" else null
            }
        }
        val connected = connect(service).service as JallaZaInterface
        assertEquals(PrefetchResponse(true, 200, "eligible"), ask(connected))
        assertEquals("""{"useCase":"UPI","intentType":"preFetch"}""", asked)

        val silent = object : JallaZaInterface.Stub() {
            override fun getDetailsForInstruments(instruments: String): String? = null
        }
        assertEquals(420, ask(silent).responseCode)
    }

    @Test
    fun aBinderOfAnotherInterfaceIsReportedInvalid() {
        val listener = connect(Binder())
        assertNull(listener.service)
        assertEquals(true, listener.invalid)
    }
}
