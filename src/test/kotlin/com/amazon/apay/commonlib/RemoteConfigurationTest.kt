/*
 * Tests the remote-configuration sync. AppConfigManager.createArcusConnection syncs a
 * configuration on its own thread; its data must equal the defaultArcusConfig.json asset, and
 * device attributes are recorded alongside it. syncedAttributes reads those attributes straight
 * from the store's configuration table. setUp gives each test a synchronous WorkManager and clears
 * RemoteConfigurationManager's cached instances, so a manager built for an earlier test's
 * application is not reused. AppConfigWorker and SecurityProviderWorker are each run once: the
 * first syncs for merchant ALL, and the second ends FAILED without Play services.
 */
package com.amazon.apay.commonlib

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.amazon.android.apay.commonlibrary.commonlib.utils.ArcusConfigHelper
import com.amazon.android.apay.commonlibrary.instrumentationlib.worker.SecurityProviderWorker
import com.amazon.apay.commonlib.arcus.AppConfigWorker
import com.amazon.apay.commonlib.manager.AppConfigManager
import com.amazon.apay.testing.initTestWorkManager
import com.amazon.apay.testing.forgetRemoteConfigurationManagers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteConfigurationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        initTestWorkManager(app)
        forgetRemoteConfigurationManagers()
    }

    /** The attributes synced with the configuration, as the store holds them. */
    private fun syncedAttributes(merchantId: String): JSONObject {
        val store = ArcusConfigHelper.getRemoteConfigManager(app, merchantId).b_2
        // The store's monitor is held for the whole read, and the finally block runs whether the
        // query or the assertion inside it succeeds or throws.
        return synchronized(store) {
            try {
                store.b().rawQuery("SELECT attributes FROM configuration", null).use {
                    // moveToFirst returns false on an empty table, so the test fails when nothing
                    // was synced.
                    assertTrue(it.moveToFirst())
                    JSONObject(it.getString(0))
                }
            } finally {
                store.a()
            }
        }
    }

    @Test
    fun theConnectionSyncsTheDefaultConfigurationWithTheDeviceAttributes() {
        val manager = AppConfigManager()
        // Before any connection exists, getConfigData throws instead of returning null.
        assertTrue(runCatching { manager.getConfigData(app, "M1") }.exceptionOrNull()
            is com.amazonaws.mobileconnectors.remoteconfiguration.exceptions.a)

        manager.createArcusConnection(app, "M1")
        // the connection syncs on its own thread
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds and treats a throwing getConfigData as not ready
        // yet. If time runs out, configuration stays null and the comparison below fails.
        var configuration = runCatching { manager.getConfigData(app, "M1") }.getOrNull()
        while (configuration == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            configuration = runCatching { manager.getConfigData(app, "M1") }.getOrNull()
        }
        val asset = app.assets.open("defaultArcusConfig.json").bufferedReader().readText()
        // Parsing the asset and printing it again takes whitespace out of the comparison;
        // configuration.toString() must print the same JSON.
        assertEquals(JSONObject(asset).toString(), configuration.toString())

        val attributes = syncedAttributes("M1")
        assertEquals("M1", attributes.getString("merchant_id"))
        assertEquals("Android", attributes.getString("os"))
        assertFalse(attributes.getBoolean("is_mshop"))
        assertEquals("L.1.3.3", attributes.getString("super_sdk_version"))
    }

    /**
     * Enqueues a single run. With the synchronous executor the work has finished by the time
     * result.get() returns, so the state read next is final.
     */
    private fun run(worker: Class<out androidx.work.ListenableWorker>): WorkInfo.State {
        val request = OneTimeWorkRequest.Builder(worker).build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request).result.get()
        return workManager.getWorkInfoById(request.id).get().state
    }

    @Test
    fun appConfigWorkerSyncsForTheStoredMerchant() {
        assertEquals(WorkInfo.State.SUCCEEDED, run(AppConfigWorker::class.java))
        assertEquals("ALL", syncedAttributes("ALL").getString("merchant_id"))
    }

    @Test
    fun securityProviderWorkerFailsWithoutPlayServices() {
        assertEquals(WorkInfo.State.FAILED, run(SecurityProviderWorker::class.java))
    }
}
