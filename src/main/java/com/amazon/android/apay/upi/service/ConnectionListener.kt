/*
 * Reports a connected service, or a disconnect flagged when its interface was invalid.
 */
package com.amazon.android.apay.upi.service

import android.os.IInterface

internal interface ConnectionListener {
    fun onConnected(serviceInterface: IInterface)
    fun onDisconnected(isInvalidInterface: Boolean)
}
