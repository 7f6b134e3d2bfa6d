/*
 * Connects to the remote configuration manager for a merchant and reads its stored configuration
 * back as JSON. createArcusConnection checks the context kind and hands initArcusConnection to a
 * one-off background thread. That thread records metrics around the client's b call and records
 * any failure as a metric instead of rethrowing it. getConfigData reads the first row of the local
 * configuration table under a lock on the client's database helper and parses that row's a field.
 */
package com.amazon.apay.commonlib.manager

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.amazon.android.apay.commonlibrary.commonlib.utils.ArcusConfigHelper
import com.amazon.apay.commonlib.arcus.ConfigSyncCallback
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.apay.interfaces.model.AppInitializationException
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.Executors

class AppConfigManager {

    /**
     * Each step is bracketed by a metric, so the last metric recorded shows how far the call got
     * before an exception.
     */
    private fun initArcusConnection(context: Context, merchantId: String) {
        try {
            InstrumentUtil.addMetricEvent("appConfigInitializationStarted", "ArcusConfig", context)
            val arcusClient = ArcusConfigHelper.getRemoteConfigManager(context, merchantId)
            InstrumentUtil.addMetricEvent("appConfigSyncInvoked", "ArcusConfig", context)
            arcusClient.b(ConfigSyncCallback(context))
            InstrumentUtil.addMetricEvent("appConfigInitializationComplete", "ArcusConfig", context)
        } catch (exception: Exception) {
            InstrumentUtil.addMetricEvent(
                "appConfigConnectionException",
                "ArcusConfig",
                context,
                "420",
                exception.stackTraceToString()
            )
        }
    }

    fun createArcusConnection(context: Context, merchantId: String) {
        context?.let {
            // Only an Activity or the application context itself passes. A Service, for example,
            // has a different applicationContext and makes this throw synchronously to the caller.
            if (it is Activity || it == it.applicationContext) {
                // The call returns at once, and initialisation continues on a separate thread, which
                // ends once it is done.
                Executors.newSingleThreadExecutor().apply {
                    // The returned Future is dropped, so a failure shows only through the metric
                    // that initArcusConnection records.
                    submit {
                        initArcusConnection(context,merchantId)
                    }
                    shutdown()
                }
            } else {
                throw AppInitializationException(
                    errorMessage = "[App Initialization Error]Context object should be either an Activity or the ApplicationContext",
                    errorTitle = "Initialisation Error"
                )
            }
        } ?: throw AppInitializationException(
            errorMessage = "[App Initialization Error] context can not be null",
            errorTitle = "Initialisation Error"
        )
    }

    fun getConfigData(context: Context, merchantId: String): JSONObject {
        val arcusClient = ArcusConfigHelper.getRemoteConfigManager(context, merchantId)
        val databaseHelper = arcusClient.b_2
        //As of now, it is assumed that there will only be one record in the table, We need to query for the same
        val configuration: com.amazonaws.mobileconnectors.remoteconfiguration.internal.c = synchronized(databaseHelper) {
            var db: SQLiteDatabase? = null
            var cursor: Cursor? = null
            try {
                db = databaseHelper.b()
                db.beginTransaction()
                cursor = db.query(
                    "configuration",
                    com.amazonaws.mobileconnectors.remoteconfiguration.internal.b.e,  /* columns */
                    null,  /* selection */
                    null,  /* selectionArgs */
                    null,  /* groupBy */
                    null,  /* having */
                    null /* orderBy */
                )
                // The transaction is marked successful before the row check, so a missing row
                // still ends the transaction normally in finally before the not-found exception
                // leaves.
                db.setTransactionSuccessful()
                if (cursor == null || !cursor.moveToFirst()) {
                    throw com.amazonaws.mobileconnectors.remoteconfiguration.exceptions.a("Configuration not found")
                }

                // Only the row under the cursor's first position is converted. Any further rows
                // are ignored.
                databaseHelper.a(cursor)
            } finally {
                // Cleanup runs on every path, including the not-found throw. The cursor closes
                // first, then the transaction ends, then the helper's a is called.
                if (cursor != null) {
                    cursor.close()
                }
                if (db != null) {
                    db.endTransaction()
                }
                databaseHelper.a()
            }
        }
        val result: JSONObject
        try {
            result = JSONObject(configuration.a)
        } catch (e: JSONException) {
            // Malformed stored text becomes an IllegalStateException with the JSONException as its
            // cause, and no metric is recorded.
            throw IllegalStateException("The configuration is invalid.", e)
        }
        InstrumentUtil.addMetricEvent("appConfigAlreadySynced", "ArcusConfig", context)
        return result
    }
}
