/*
 * Holds the client id, Android context and optional app details used across the library.
 */
package com.amazon.apay.instrumentationlib.model

import android.content.Context

class ClientSdkData(
    val clientId: String,
    val context: Context,
    val appName: String?,
    val appVersion: String?,
    val appMetadata: String?
)
