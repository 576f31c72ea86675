// Stand-in for the GATT link to a BLE module (a Robolectric shadow of BluetoothGatt): every write
// and every read of a characteristic goes to the BleModuleStandIn whose address the gatt has.
package standin.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothGatt::class)
class BleModuleGatt : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var gatt: BluetoothGatt

    private val module get() = BleModuleStandIn.modules[gatt.device.address]

    @Implementation
    @Suppress("DEPRECATION")
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        module?.onWrite(gatt, characteristic, characteristic.value.copyOf())
        return true
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        module?.onWrite(gatt, characteristic, value.copyOf())
        return BluetoothStatusCodes.SUCCESS
    }

    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        module?.onRead(gatt, characteristic) ?: return false
        return true
    }
}
