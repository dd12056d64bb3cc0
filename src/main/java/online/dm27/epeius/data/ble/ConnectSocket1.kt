package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothSocket

import kotlin.jvm.internal.Ref

/**
 * connect() blocks the calling thread and throws IOException on failure.
 */
private suspend fun connectSocket1(sock: Ref.ObjectRef<BluetoothSocket>) { 
        sock.element.connect() 
    }
