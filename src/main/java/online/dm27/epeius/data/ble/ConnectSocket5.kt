package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothSocket

import kotlin.jvm.internal.Ref

/**
 * The blocking connect() call ignores coroutine cancellation; IOException signals failure.
 */
private suspend fun connectSocket5(sock: Ref.ObjectRef<BluetoothSocket>) { 
        sock.element.connect() 
    }
