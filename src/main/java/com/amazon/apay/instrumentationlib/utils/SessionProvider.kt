/*
 * Gives callers a random UUID string made once when the instance is built, and every get returns
 * that same string.
 */
package com.amazon.apay.instrumentationlib.utils

import com.amazon.apay.instrumentationlib.model.ClientSdkData
import java.util.UUID

/**
 * One session id for the life of the instance; getInstance keeps one instance per process.
 */
class SessionProvider(clientSdkData: ClientSdkData) {
    private val sessionId = UUID.randomUUID().toString()

    fun get(): String = sessionId

    companion object : SingletonHolder<SessionProvider, ClientSdkData>(::SessionProvider)
}
