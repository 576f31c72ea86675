// Stand-in for the pump's BLE module: its adverts to the app's scanner, the GATT services the SDK
// looks up, and both protocols. V5 (abd0): login, data points, device info, the reset handshake and
// OTA. V2 (abf7, given a cloud record): the codec frames CodecModule answers, the reset flag (97/99)
// and OTA (0x41-0x47, 0x50). The link itself is Robolectric's BluetoothGatt shadow with
// BleModuleGatt's writes and reads.
package standin.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.gizwits.smart.sdk.common.ProductInfoStruct
import com.gizwits.smart.sdk.extend.sha256
import com.gizwits.smart.sdk.parser.BaseParser
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import standin.cloud.CloudStandIn
import standin.device.CodecModule
import standin.device.DataPoints
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32

class BleModuleStandIn(
    val productKey: String,
    productSecret: String,
    /** Twelve lower-case hex digits, as the advert carries them. */
    val did: String,
    val dataPoints: DataPoints,
    /** Bytes per notification or write, header included: 20 for BLE 4.0, 255 from BLE 4.2. */
    val mtu: Int = 255,
    /** The login key the module accepts; by default the one derived from the product secret. */
    key: String? = null,
    /** The cloud's record of the module: what V2 bind, login, device info and provisioning answer from. */
    record: CloudStandIn.Device? = null,
) {
    private val codec = record?.let { CodecModule(it, dataPoints) }

    /** The V2 reset flag that a query (97) reports; the app's 99 [00] clears it. */
    var resetFlag = 0

    val address: String = did.chunked(2).joinToString(":").uppercase()
    private val shortProductKey = ProductInfoStruct(productKey, productSecret).shotProductKey
    val key: String = key ?: "$shortProductKey+$did+${productSecret.lowercase()}".sha256().substring(0, 32)

    /** The keys the app logged in with, hex. */
    val logins = CopyOnWriteArrayList<String>()

    /** Every complete frame from the app: cmd and payload. */
    val received = CopyOnWriteArrayList<Pair<Int, ByteArray>>()

    /** The characteristics whose notifications the app has turned on (by their descriptor). */
    val subscribed: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
    val info = linkedMapOf(1 to "00000004", 2 to "00000005", 3 to "BLEHW001", 4 to "04.02", 5 to "MCUHW001", 6 to "01.00", 7 to productKey)
    var gatt: BluetoothGatt? = null
        private set

    /** When set, login is answered under this SN instead of the request's. */
    var loginReplySn: Int? = null
    private val main = Handler(Looper.getMainLooper())
    private var pending = ByteArrayOutputStream()

    /** The firmware received over OTA, and the length and CRC32 the app announced for it. */
    val firmware = ByteArrayOutputStream()
    private var otaLength = 0
    private var otaCrc = ByteArray(4)
    private var sn = 0

    /** A 0x3D00 manufacturer record: V5 GATT, BLE 4.2 (or 4.0 at a 20-byte mtu), login required. */
    fun advertRecord(authMethod: Int = 0): ByteArray {
        val flags = (if (mtu <= 20) 0 else 1) or 0x10 or (authMethod shl 5) or 0x40
        return byteArrayOf(15, 0xFF.toByte(), 0x3D, 0x00, (5 or (11 shl 4)).toByte(), flags.toByte()) +
            shortProductKey.hexToByteArray() + did.hexToByteArray()
    }

    /** The legacy layout: did and product key in two manufacturer records. */
    fun legacyAdvertRecord(): ByteArray =
        byteArrayOf(7, 0xFF.toByte()) + did.hexToByteArray() + byteArrayOf(17, 0xFF.toByte()) + productKey.hexToByteArray()

    /** Hands one scan result to every scan callback the app has running. */
    fun advertise(context: Context, record: ByteArray = advertRecord()) {
        modules[address] = this
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { connected(it) }
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos())
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).scanCallbacks
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** The app opened a link: the services are there, and it connects once connectGatt has returned. */
    private fun connected(gatt: BluetoothGatt) {
        this.gatt = gatt
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        shadow.addDiscoverableService(BluetoothGattService(V5_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(characteristic("abd7", PROPERTY_WRITE_NO_RESPONSE))
            addCharacteristic(characteristic("abd5", PROPERTY_WRITE))
            addCharacteristic(characteristic("abd4", PROPERTY_READ))
            addCharacteristic(characteristic("abd6", PROPERTY_INDICATE))
            addCharacteristic(characteristic("abd8", PROPERTY_NOTIFY))
        })
        shadow.addDiscoverableService(BluetoothGattService(uuid("abf0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(characteristic("abf7", PROPERTY_WRITE or PROPERTY_NOTIFY))
        })
        main.post { shadow.notifyConnection(address) }
    }

    private fun characteristic(id: String, properties: Int) =
        BluetoothGattCharacteristic(uuid(id), properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        }

    /** One write from the app: on abf7 part of a V2 frame, else a V5 frame chunk [sn | cmd | seq + last << 4 | len | payload]. */
    @Synchronized
    fun onWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, chunk: ByteArray) {
        if (characteristic.uuid == V2_CHARACTERISTIC) return onWriteV2(gatt, chunk)
        if (chunk.size < 4) return
        val seq = chunk[2].toInt() and 0x0F
        val last = (chunk[2].toInt() shr 4) and 0x0F
        if (seq == 0) pending = ByteArrayOutputStream()
        pending.write(chunk, 4, chunk.size - 4)
        if (seq == last) handle(gatt, chunk[0].toInt() and 0x1F, chunk[1].toInt() and 0x7F, pending.toByteArray())
    }

    private fun handle(gatt: BluetoothGatt, sn: Int, cmd: Int, payload: ByteArray) {
        received.add(cmd to payload)
        when (cmd) {
            8 -> {
                logins.add(payload.toHexString())
                send(gatt, loginReplySn ?: sn, 9, byteArrayOf(if (payload.toHexString() == key.lowercase()) 0 else 1))
            }
            2 -> {
                val read = dataPoints.apply(payload)
                send(gatt, sn, 3, dataPoints.status(if (read != null) 3 else 4))
            }
            // OTA: [type, version(4), length(4), crc32(4), 0] → allowed, nothing held yet, 4 packages per ack.
            0x22 -> {
                otaLength = java.nio.ByteBuffer.wrap(payload, 5, 4).int
                otaCrc = payload.copyOfRange(9, 13)
                firmware.reset()
                send(gatt, sn, 0x23, byteArrayOf(1, 0, 0, 0, 0, 3))
            }
            // One 128-byte piece [frame | last << 4, data]; the last of a package is acked (36).
            0x2F -> {
                firmware.write(payload, 1, minOf(payload.size - 1, otaLength - firmware.size()))
                if (payload[0].toInt() and 0x0F == (payload[0].toInt() shr 4) and 0x0F) {
                    send(gatt, sn, 36, byteArrayOf(payload[0]) + java.nio.ByteBuffer.allocate(4).putInt(firmware.size()).array(), FLASH_MS)
                }
            }
            // OTA complete: the result.
            0x25 -> {
                send(gatt, sn, 38, byteArrayOf(otaResult()))
            }
        }
    }

    /** V2 frames [00 00 00 03 | length | flag | cmd(2) | content] come in writes of the app's MTU. */
    private fun onWriteV2(gatt: BluetoothGatt, chunk: ByteArray) {
        pending.write(chunk)
        val frame = pending.toByteArray()
        val parser = BaseParser().parse(frame)
        if (!parser.isMatchHeader) return pending.reset()
        if (parser.lenByteCount == 0 || frame.size < 4 + parser.lenByteCount + parser.len.toInt()) return
        pending.reset()
        val content = parser.content.toByteArray()
        received.add(parser.cmd to content)
        when (parser.cmd) {
            97 -> sendV2(gatt, 98, byteArrayOf(resetFlag.toByte()))
            99 -> {
                if (content[0].toInt() == 0) resetFlag = 0
                sendV2(gatt, 100, byteArrayOf(0))
            }
            // OTA: may this firmware type be upgraded? [type, 0 = yes, version]
            0x41 -> sendV2(gatt, 0x42, byteArrayOf(content[0], 0, 1))
            // [pk length, pk, version(8), md5(16), length(4), crc32(4)] → what it holds of an earlier
            // transfer: [0, held length LE(4), its crc32(4), package length(2)].
            0x43 -> {
                val at = 1 + content[0] + 8 + 16
                otaLength = java.nio.ByteBuffer.wrap(content, at, 4).int
                otaCrc = content.copyOfRange(at + 4, at + 8)
                val held = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(firmware.size()).array()
                sendV2(gatt, 0x44, byteArrayOf(0) + held + crc32(firmware.toByteArray()) + byteArrayOf(0, PACKAGE_V2.toByte()))
            }
            // Start again at [position(4)].
            0x45 -> {
                val kept = firmware.toByteArray().copyOf(minOf(firmware.size(), java.nio.ByteBuffer.wrap(content).int))
                firmware.reset()
                firmware.write(kept)
                sendV2(gatt, 0x46, byteArrayOf(0))
            }
            // [package(2), length(2), crc16(2), data] → [package(2), 0 | 1 wrong number | 3 crc16 error];
            // after the last one, the result (0x50).
            0x47 -> {
                val data = content.copyOfRange(6, content.size)
                val state = when {
                    java.nio.ByteBuffer.wrap(content, 0, 2).short.toInt() != firmware.size() / PACKAGE_V2 -> 1
                    !BaseParser().crc16modbus(data).contentEquals(content.copyOfRange(4, 6)) -> 3
                    else -> 0.also { firmware.write(data) }
                }
                sendV2(gatt, 0x48, byteArrayOf(content[0], content[1], state.toByte()))
                // The image is checked, which takes a moment, before the result goes out.
                if (state == 0 && firmware.size() >= otaLength) sendV2(gatt, 0x50, byteArrayOf(otaResult()), FLASH_MS)
            }
            else -> codec?.answer(frame, { sendV2(gatt, it) }) { later(ANSWER_MS, it) }
        }
    }

    /** What it holds against what was announced: 0 if length and CRC32 match, 1 a length error, 2 a CRC32 error. */
    private fun otaResult(): Byte = if (firmware.size() != otaLength) 1 else if (!crc32(firmware.toByteArray()).contentEquals(otaCrc)) 2 else 0

    private fun crc32(bytes: ByteArray) = java.nio.ByteBuffer.allocate(4).putInt(CRC32().run { update(bytes); value.toInt() }).array()

    private fun sendV2(gatt: BluetoothGatt, cmd: Int, content: ByteArray, delayMs: Long = ANSWER_MS) {
        val body = byteArrayOf(0, (cmd shr 8).toByte(), cmd.toByte()) + content
        sendV2(gatt, byteArrayOf(0, 0, 0, 3) + BaseParser().getVariableLength(body.toList()) + body, delayMs)
    }

    /** A whole V2 frame in one notification of abf7. */
    private fun sendV2(gatt: BluetoothGatt, frame: ByteArray, delayMs: Long = ANSWER_MS) {
        val notify = gatt.getService(uuid("abf0")).getCharacteristic(V2_CHARACTERISTIC)
        val callback = Shadow.extract<ShadowBluetoothGatt>(gatt).gattCallback
        later(delayMs) { if (notify.uuid in subscribed) callback.onCharacteristicChanged(gatt, notify, frame) }
    }

    /** A read of abd4 gives the device info TLV. */
    fun onRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        if (characteristic.uuid != uuid("abd4")) return
        val tlv = info.flatMap { (type, value) -> listOf(type.toByte(), value.length.toByte()) + value.toByteArray().toList() }
        @Suppress("DEPRECATION")
        characteristic.value = tlv.toByteArray()
        val callback = Shadow.extract<ShadowBluetoothGatt>(gatt).gattCallback
        @Suppress("DEPRECATION")
        later(ANSWER_MS) { callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS) }
    }

    /** Pushes a report of every value (cmd 3, action 4). */
    fun report() = send(gatt!!, nextSn(), 3, dataPoints.status(4))

    /** The module was reset by hand: cmd 11, state 4; the app acks with cmd 0x0A. */
    fun pushReset() = send(gatt!!, nextSn(), 11, byteArrayOf(4))

    @Synchronized
    private fun nextSn(): Int = (++sn % 32).also { sn = it }

    /** A frame to the app in notifications of mtu bytes, posted to the app's main looper a moment later. */
    fun send(gatt: BluetoothGatt, sn: Int, cmd: Int, payload: ByteArray, delayMs: Long = ANSWER_MS) {
        val parts = payload.toList().chunked(mtu - 4)
        val notify = gatt.getService(V5_SERVICE).getCharacteristic(uuid("abd8"))
        val callback = Shadow.extract<ShadowBluetoothGatt>(gatt).gattCallback
        parts.forEachIndexed { seq, part ->
            val bytes = byteArrayOf(sn.toByte(), cmd.toByte(), (seq or (parts.lastIndex shl 4)).toByte(), part.size.toByte()) + part
            later(delayMs) { if (notify.uuid in subscribed) callback.onCharacteristicChanged(gatt, notify, bytes) }
        }
    }

    /** On the app's main looper, after a few real milliseconds of radio time and [ms] of its clock. */
    private fun later(ms: Long, block: () -> Unit) {
        radio.schedule({ main.postDelayed(block, ms) }, 20, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    companion object {
        private val radio = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
        /** The modules in range, by Bluetooth address. */
        val modules = ConcurrentHashMap<String, BleModuleStandIn>()
        private val V5_SERVICE = uuid("abd0")
        private val V2_CHARACTERISTIC = uuid("abf7")

        /** The V2 OTA package length the module asks for. */
        private const val PACKAGE_V2 = 128
        private const val ANSWER_MS = 10L

        /** A package is acked once written to flash, after the app's last 50 ms pause; a V2 image is checked as long. */
        private const val FLASH_MS = 200L
        private fun uuid(id: String) = UUID.fromString("0000$id-0000-1000-8000-00805f9b34fb")
    }
}
