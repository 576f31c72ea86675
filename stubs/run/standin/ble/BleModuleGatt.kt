// Stand-in for the GATT link to a BLE module (a Robolectric shadow of BluetoothGatt): every write
// and every read of a characteristic goes to the BleModuleStandIn whose address the gatt has. As a
// real link, it takes one write at a time (the next is refused until onCharacteristicWrite or
// onDescriptorWrite has come) of the module's mtu at most, agrees to no larger ATT MTU than that
// (plus its 3-byte header), and notifies a characteristic once its descriptor has been written.
package standin.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@Implements(BluetoothGatt::class)
class BleModuleGatt : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var gatt: BluetoothGatt

    private val module get() = BleModuleStandIn.modules[gatt.device.address]
    private val writing = AtomicBoolean(false)

    @Implementation
    @Suppress("DEPRECATION")
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        writeCharacteristic(characteristic, characteristic.value, characteristic.writeType) == BluetoothStatusCodes.SUCCESS

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        if (value.size > (module?.mtu ?: Int.MAX_VALUE)) return BluetoothStatusCodes.ERROR_UNKNOWN
        if (!writing.compareAndSet(false, true)) return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY
        module?.onWrite(gatt, characteristic, value.copyOf())
        done { gattCallback?.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS) }
        return BluetoothStatusCodes.SUCCESS
    }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        val agreed = minOf(mtu, (module?.mtu ?: 20) + 3)
        callbacks.schedule({ gattCallback?.onMtuChanged(gatt, agreed, BluetoothGatt.GATT_SUCCESS) }, 2, TimeUnit.MILLISECONDS)
        return true
    }

    @Implementation
    @Suppress("DEPRECATION")
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor): Boolean =
        writeDescriptor(descriptor, descriptor.value) == BluetoothStatusCodes.SUCCESS

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
        if (!writing.compareAndSet(false, true)) return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY
        module?.subscribed?.add(descriptor.characteristic.uuid)
        done { gattCallback?.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS) }
        return BluetoothStatusCodes.SUCCESS
    }

    /** A moment later the link is free again, and [callback] tells the app the write is done. */
    private fun done(callback: () -> Unit) {
        callbacks.schedule({
            writing.set(false)
            callback()
        }, 2, TimeUnit.MILLISECONDS)
    }

    companion object {
        private val callbacks = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    }

    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        module?.onRead(gatt, characteristic) ?: return false
        return true
    }
}
