/*
 * Turns each remote configuration sync outcome into a metric event under one group name, recording
 * success plainly and failure with a code.
 */
package com.amazon.apay.commonlib.arcus

import android.content.Context
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazonaws.mobileconnectors.remoteconfiguration.SyncCallback
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.c

/**
 * Records the outcome of a remote configuration sync as a metric event.
 */
class ConfigSyncCallback(private val context: Context) : SyncCallback {

    override fun onSynced(configuration: c) {
        InstrumentUtil.addMetricEvent("appConfigSyncSuccess", "ArcusConfig", context)
    }

    override fun onFailure(error: Exception) {
        // The failure event carries code "420" and the whole stack trace as text, so the cause can
        // be read from the metric alone.
        InstrumentUtil.addMetricEvent(
            "appConfigSyncFailure",
            "ArcusConfig",
            context,
            "420",
            error.stackTraceToString()
        )
    }
}
