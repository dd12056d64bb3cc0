package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothSocket
import kotlin.jvm.internal.Ref

private class SppConnect9(private val sock: Ref.ObjectRef<BluetoothSocket>) {
	/**
	 * The socket is read from the ref at call time, so whichever socket it holds then is
	 * connected.
	 */
	fun connect() { sock.element.connect() }
}
