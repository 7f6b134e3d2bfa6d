/*
 * Turns service binding callbacks into listener calls: a binder whose interface descriptor names
 * JallaZaInterface is wrapped and sent to onConnected, any other binder is reported as an invalid
 * disconnect, and a lost connection clears the cached interface first.
 */
package com.amazon.android.apay.upi.service

import JallaZa.JallaZaInterface
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.IInterface

internal class PrefetchServiceConnection : ServiceConnection {
    private var prefetchInterface: IInterface? = null
    /**
     * Callbacks that arrive before setListener is called are dropped.
     */
    private var listener: ConnectionListener? = null

    fun setListener(listener: ConnectionListener) {
        this.listener = listener
    }

    override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
        if(isPrefetchInterface(service)) {
            //interface found
            prefetchInterface = JallaZaInterface.Stub.asInterface(service)
            listener?.onConnected(prefetchInterface as JallaZaInterface)
        }
        else {
            //invalid interface
            listener?.onDisconnected(isInvalidInterface = true)
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName?) {
        //service is disconnected
        prefetchInterface = null
        listener?.onDisconnected(isInvalidInterface = false)
    }

    fun isPrefetchInterface(binder: IBinder?): Boolean {
        return try {
            // The descriptor read can throw if the remote process died; that, or a null binder,
            // counts as invalid.
            binder?.interfaceDescriptor == JallaZaInterface::class.java.name
        } catch (e: Exception) {
            false
        }
    }
}
