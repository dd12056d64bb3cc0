package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothSocket

import kotlin.jvm.internal.Ref

/**
 * Blocks the current thread until connected; failures surface as IOException.
 */
private suspend fun connectSocket2(sock: Ref.ObjectRef<BluetoothSocket>) { 
        sock.element.connect() 
    }
