/*
 * Tests the UPI prefetch under Robolectric. PreFetchManager.preFetch always answers with a
 * PrefetchResponse, and its responseCode carries the outcome: 410 when no prefetch service can be
 * reached, and 420 on the main thread, on a null reply, or when a bind never connects. Tests
 * install the shopping app with installPackage and run the prefetch on a worker thread with a
 * 30-second limit. For the bound-service paths they seed the static PrefetchManager.PrefetchState
 * with a session and a current lastUpdated. That state outlives a test, so forgetTheSession clears
 * it after each one. Reply parsing is reached by reflection, and connections are driven by calling
 * onServiceConnected by hand.
 */
package com.amazon.android.apay.upi

import JallaZa.JallaZaInterface
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IInterface
import com.amazon.android.apay.common.model.PrefetchRequest
import com.amazon.android.apay.common.model.PrefetchResponse
import com.amazon.android.apay.upi.manager.PreFetchManager
import com.amazon.android.apay.upi.service.ConnectionListener
import com.amazon.android.apay.upi.service.PrefetchManager
import com.amazon.android.apay.upi.service.PrefetchServiceConnection
import com.amazon.apay.testing.PREFETCH_SERVICE
import com.amazon.apay.testing.SHOPPING_APP
import com.amazon.apay.testing.installPackage
import com.amazon.apay.testing.otherCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PrefetchTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The service receives this request as {"useCase":"UPI","intentType":"preFetch"}, as
     * theServicesReplyIsParsedIntoAPrefetchResponse asserts.
     */
    private val request = PrefetchRequest("UPI", "preFetch")
    /**
     * A good reply from the service; it parses to PrefetchResponse(true, 200, "eligible").
     */
    private val eligible = """{"responseValue":true,"responseCode":200,"responseDetails":"eligible"}"""

    @After
    fun forgetTheSession() {
        // Both fields are static, so a session seeded by shoppingAppWithAnEarlierSession would
        // otherwise carry into the next test and change its path.
        PrefetchManager.PrefetchState.session = null
        PrefetchManager.PrefetchState.lastUpdated = 0
    }

    /**
     * Runs preFetch on its own thread because the main thread gets 420. get throws
     * TimeoutException if the prefetch takes longer than 30 seconds, so a hung bind fails the test
     * instead of stalling it.
     */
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
        // On the test thread, preFetch returns 420 rather than blocking, while acquireService
        // throws IllegalStateException.
        assertEquals(420, PreFetchManager().preFetch(request, app).responseCode)
        val refused = runCatching { PrefetchManager().acquireService(app, false) }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)
    }

    /**
     * Records what the connection reports: service after a good bind, invalid after a disconnect,
     * and null in either field if that callback never came.
     */
    private class Listener : ConnectionListener {
        var service: IInterface? = null
        var invalid: Boolean? = null
        override fun onConnected(serviceInterface: IInterface) {
            service = serviceInterface
        }

        override fun onDisconnected(isInvalidInterface: Boolean) {
            invalid = isInvalidInterface
        }
    }

    /**
     * Calls onServiceConnected the way Android would after a bind, so the listener shows what the
     * connection made of this binder.
     */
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
                // A request that does not name preFetch gets null, which would turn into 420 and
                // fail the first assertion.
                return if (instruments.contains("preFetch")) eligible else null
            }
        }
        // The stub passes the connection's interface check, so onConnected receives it and the
        // cast holds.
        val connected = connect(service).service as JallaZaInterface
        assertEquals(PrefetchResponse(true, 200, "eligible"), ask(connected))
        assertEquals("""{"useCase":"UPI","intentType":"preFetch"}""", asked)

        val silent = object : JallaZaInterface.Stub() {
            override fun getDetailsForInstruments(instruments: String): String? = null
        }
        // A null reply becomes a 420 response, not an exception.
        assertEquals(420, ask(silent).responseCode)
    }

    @Test
    fun aBinderOfAnotherInterfaceIsReportedInvalid() {
        // A plain Binder is not a JallaZaInterface, so the connection calls onDisconnected(true)
        // and never onConnected.
        val listener = connect(Binder())
        assertNull(listener.service)
        assertEquals(true, listener.invalid)
    }

    /**
     * Counts the calls, so a test can tell whether a particular binder was asked at all.
     */
    private class Answering(private val reply: String?) : JallaZaInterface.Stub() {
        var calls = 0
        override fun getDetailsForInstruments(instruments: String): String? = reply.also { calls++ }
    }

    /**
     * This is the component name that installPackage registers when it is given a service action.
     */
    private val prefetchService = ComponentName(SHOPPING_APP, "$SHOPPING_APP.PrefetchService")

    /**
     * The shopping app, signed by another (no test has the trusted signer), and the fresh session
     * that an earlier prefetch from the trusted app leaves: no test can make one through that check.
     */
    private fun shoppingAppWithAnEarlierSession(service: JallaZaInterface? = null) {
        installPackage(app, SHOPPING_APP, "26.22.0.1", otherCertificate(), serviceAction = PREFETCH_SERVICE)
        // queryIntentServices must resolve the action to exactly one service, or single() throws
        // and the test fails before the prefetch runs.
        PrefetchManager.PrefetchState.session = PrefetchManager.PrefetchSession(
            service, null, app.packageManager.queryIntentServices(Intent(PREFETCH_SERVICE), 0).single(), null
        )
        // Setting lastUpdated to now makes the seeded session count as fresh, so the prefetch
        // works from it and never reaches the signer check.
        PrefetchManager.PrefetchState.lastUpdated = System.currentTimeMillis()
    }

    @Test
    fun theFirstGoodAnswerOfTheBoundServiceIsTheResult() {
        shoppingAppWithAnEarlierSession()
        val service = Answering(eligible)
        // Robolectric hands this binder to any bindService for the component and calls
        // onServiceConnected straight away, so the prefetch does not wait.
        shadowOf(app).setComponentNameAndServiceForBindService(prefetchService, service)
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        assertEquals(PrefetchResponse(true, 200, "eligible"), prefetchOffTheMainThread())
        // One call only: the first good reply ends the prefetch.
        assertEquals(1, service.calls)
    }

    @Test
    fun aRefusedRebindLeavesTheOldBinderAloneAndLooksTheServiceUpAgain() {
        val old = Answering(eligible)
        shoppingAppWithAnEarlierSession(old)
        // bindService for this component now fails. The prefetch answers 410, and the old binder
        // in the session is never asked, so calls stays 0.
        shadowOf(app).declareComponentUnbindable(prefetchService)
        assertEquals(410, prefetchOffTheMainThread().responseCode)
        assertEquals(0, old.calls)
    }

    @Test
    fun aBindThatNeverConnectsIsUnboundWhenTheWaitEnds() {
        shoppingAppWithAnEarlierSession()
        // With no binder registered, the bind never connects. After the wait, the prefetch answers
        // 420 and must have unbound, which leaves Robolectric with no bound connections.
        assertEquals(420, prefetchOffTheMainThread().responseCode)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }
}
