/*
 * Exercises MiWearBleManager on Robolectric's shadow Bluetooth stack. One test feeds hand-made
 * scan results into the callback that startScan registers. The other lets a GATT connection fail
 * and checks what the manager reports. Both poll the manager's flows or callback while idleUntil
 * runs queued main-looper work between checks.
 */
package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.PairedDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiWearBleManagerTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val manager = MiWearBleManager(app)

    /**
     * Alternates idling the main looper with short sleeps for up to five seconds. It then asserts
     * the check, so a timeout fails with a message instead of passing silently.
     */
    private fun idleUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("condition not met in time", check())
    }

    @Test
    fun scanListsWatchesAndStopScanStopsTheRunningCallback() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val watch = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")
        shadowOf(watch).setName("Redmi Watch 5")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // The paired entry's MAC is lower case, while the shadow device reports it in upper case.
        // Yet that device is listed under the paired name, so the match ignores case.
        manager.startScan(listOf(PairedDevice("Часы", "miwear.watch.o65w", "aa:bb:cc:dd:ee:03", "00")))
        assertTrue(manager.isScanning.value)
        // single() also checks that startScan registered exactly one callback.
        val callback = scanner.scanCallbacks.single()
        // The paired device at -90 still sorts ahead of the named one at -50, so known status
        // outranks signal strength. The unknown device at -40 is dropped despite the strongest
        // signal.
        callback.onScanResult(1, ScanResult(watch, null, -50, 0))
        callback.onScanResult(1, ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"), null, -90, 0))
        callback.onScanResult(1, ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:04"), null, -40, 0))
        // Known devices sort first; an unnamed, unknown device is left out.
        assertEquals(listOf("Часы", "Redmi Watch 5"), manager.discoveredDevices.value.map { it.name })

        manager.stopScan()
        assertTrue(scanner.scanCallbacks.isEmpty())
        assertFalse(manager.isScanning.value)
    }

    @Test
    fun failedConnectReportsBackAndLeavesAutoReconnectOpen() {
        val band = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        val results = mutableListOf<Boolean>()
        // A band without "Pro" goes straight to BLE GATT.
        manager.connectDevice(BleWatchDevice(band, "Smart Band 8", band.address, -60)) { results += it }
        idleUntil { shadowOf(band).bluetoothGatts.isNotEmpty() }
        // Status 133 with a disconnected state is a failed attempt; the test expects exactly one
        // false from the callback.
        shadowOf(band).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        idleUntil { results.isNotEmpty() }
        assertEquals(listOf(false), results)
        assertFalse(manager.isConnecting.value)
        assertFalse(manager.isConnected())
        // The flag stays false because the user did not ask to disconnect, which leaves
        // auto-reconnect free to run.
        assertFalse(manager.isUserExplicitDisconnect)
    }
}
