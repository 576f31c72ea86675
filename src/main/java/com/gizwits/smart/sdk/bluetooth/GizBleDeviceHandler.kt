/*
 * Drives one Bluetooth LE module for a GizDeviceImpl: it takes scan profiles, opens a GATT link,
 * finds the V2 or V5 service layout, and turns device traffic into commands, data points and an
 * online status. onUpdateModuleProfile must run first, because it fills the lateinit Bluetooth
 * fields, the profile and the MTU that everything else reads. A link then passes through the
 * connection callback, an MTU request on V2, service discovery and descriptor writes, and only a
 * successful descriptor write marks the service usable. Incoming bytes enter through
 * onReceiveData: V5 chunks are reassembled into frames on receiveDataStreamV5, and other versions
 * go to the base handler. Status combines the last discovery time with the login flag, so a module
 * seen within 6000 ms counts as online.
 */
package com.gizwits.smart.sdk.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.bluetooth.common.SnManageV5
import com.gizwits.smart.sdk.bluetooth.parserV5.BasePackParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.BaseParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.BleResetParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.CheckDeviceOtaStateV5
import com.gizwits.smart.sdk.bluetooth.parserV5.DataPointParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.GetDeviceInfoV5
import com.gizwits.smart.sdk.bluetooth.parserV5.GetDeviceStatusParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.LoginParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.OTAComplateV5
import com.gizwits.smart.sdk.bluetooth.parserV5.OTADataV5
import com.gizwits.smart.sdk.bluetooth.parserV5.WifiConfigParser
import com.gizwits.smart.sdk.common.BlueToothVersion
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizBleModuleProfile
import com.gizwits.smart.sdk.common.GizProtocolVersionEnum
import com.gizwits.smart.sdk.common.combineTransformLatest
import com.gizwits.smart.sdk.core.capacity.BleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.gizwits.smart.sdk.core.module.GizBaseDeviceHandler
import com.gizwits.smart.sdk.core.module.filterDeviceCommand
import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkRequestCommand
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstant
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.exception.GizParseException
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAProgressData
import com.gizwits.smart.sdk.parser.ota.OtaCompleteParser
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.min

/**
 * Extends the shared device handler with BleCapability. Requests for a V2 module fall through to
 * the base-class methods, while V5 requests are overridden here with their own parser classes and
 * the next sequence number from snManageV5.
 */
open class GizBleDeviceHandler internal constructor(associatedDevice: GizDeviceImpl) : GizBaseDeviceHandler(associatedDevice),
    BleCapability {

    /**
     * These four are set only on the first onUpdateModuleProfile call; reading any of them before
     * then throws UninitializedPropertyAccessException.
     */
    internal lateinit var applicationContext: Context
    internal lateinit var bluetoothManager: BluetoothManager
    internal lateinit var bluetoothAdapter: BluetoothAdapter
    internal lateinit var bluetoothDevice: BluetoothDevice
    /**
     * Replaced by each connectAsync call; cancelled on STATE_DISCONNECTED and cancelled-and-joined
     * by disConnect.
     */
    private var connectModuleJob: Job? = null

    /** 连接世代计数器：每次 connectAsync() 自增，用于隔离旧的 connectModuleJob。 */
    internal var connectGeneration: Int = 0

    /**
     * Null until the first scan profile arrives. While it is null, onReceiveData drops every byte,
     * getDeviceVersion reports V2, and onServicesDiscovered would throw on its non-null assertion.
     */
    internal val moduleProfileStream: MutableStateFlow<GizBleModuleProfile?> = MutableStateFlow(null)

    //V2 使用的字段
    internal lateinit var gattCharacteristic: BluetoothGattCharacteristic

    //V5 使用的字段
    protected val receiveDataStreamV5: MutableSharedFlow<ByteArray> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Read by disConnect, which does nothing while it is false, and by broadcastReceiver, which
     * reconnects only while it is true.
     */
    internal var isConnectGatt: Boolean = false

    /**
     * Holds a timestamp in elapsedRealtimeNanos, taken from the scan result or from disConnect, so
     * both sources share the clock that the status stream subtracts from.
     */
    internal val discoverTimeStream: MutableStateFlow<Long?> = MutableStateFlow(null)
    /**
     * A wall-clock value in milliseconds; the status stream compares it with
     * System.currentTimeMillis and keeps whichever age is smaller.
     */
    private var lastOnlineTimeInMillis: Long = 0

    /**
     * Set from connectGatt by broadcastReceiver when the adapter comes back on; writeChunk and
     * enableNotifications act on whatever link it holds at the time.
     */
    internal lateinit var bluetoothGatt: BluetoothGatt

    /**
     * Guards connect against overlapping calls; each exit from connect after it is set, including
     * a thrown exception, clears it again.
     */
    private var isConnecting: Boolean = false

    /**
     * Cleared on every STATE_CONNECTED; MAX_HCI_RETRY gives its ceiling of 3.
     */
    internal var hciRetryCount: Int = 0

    /**
     * BLUETOOTH_MTU is requested minus 2 on V2 links, and BLUETOOTH_LIVE_THRESHOLD_IN_MILLIS
     * decides whether a module that is not logged in counts as ONLINE.
     */
    companion object {
        const val BLUETOOTH_MTU = 517
        // 设备存活判定阈值：距上次发现超过该时长视为离线
        const val BLUETOOTH_LIVE_THRESHOLD_IN_MILLIS = 6000L
        /**
         * V2 uses a single characteristic both for notifications and for the chunked writes of
         * writeV2Data.
         */
        internal val GATT_V2_SERVICE_UUID: UUID = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb")
        internal val GATT_V2_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000abf7-0000-1000-8000-00805f9b34fb")
        /**
         * The same descriptor UUID is written to enable notification or indication on the V2
         * characteristic and on both V5 ones.
         */
        internal val GATT_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * The V5 service is expected to carry all five characteristics below; a missing one sends
         * discovery around again. Write-no-response, write and read are kept in fields, while
         * indicate and notify are only switched on.
         */
        internal val GATT_V5_SERVICE_UUID: UUID = UUID.fromString("0000abd0-0000-1000-8000-00805f9b34fb")
        internal val GATT_V5_CHARACTERISTIC_FOR_WRITE_NO_RESPONSE_UUID =
            UUID.fromString("0000abd7-0000-1000-8000-00805f9b34fb") //WRITE NO RESPONSE
        internal val GATT_V5_CHARACTERISTIC_READ_UUID = UUID.fromString("0000abd4-0000-1000-8000-00805f9b34fb") //READ
        internal val GATT_V5_CHARACTERISTIC_FOR_WRITE_UUID =
            UUID.fromString("0000abd5-0000-1000-8000-00805f9b34fb") //WRITE
        internal val GATT_V5_CHARACTERISTIC_FOR_INDICATE_UUID =
            UUID.fromString("0000abd6-0000-1000-8000-00805f9b34fb") //INDICATE
        internal val GATT_V5_CHARACTERISTIC_FOR_NOTIFY_UUID =
            UUID.fromString("0000abd8-0000-1000-8000-00805f9b34fb") //NOTIFY
    }

    /**
     * Supplies the sequence number packed into every outgoing V5 frame, and into the synthetic
     * frame built from a characteristic read.
     */
    internal val snManageV5 = SnManageV5()
    /**
     * Accumulates V5 chunks across onReceiveData calls and is cleaned after each completed frame,
     * so a frame split over several notifications arrives whole.
     */
    internal var tmpRawDataV5 = BasePackParserV5()
    /**
     * Serialises V2 writes so the chunks of two writeData calls never interleave on the
     * characteristic.
     */
    internal val writeMutex = Mutex()

    /** The status of each onCharacteristicWrite: GATT takes the next chunk only after it. */
    internal val characteristicWrites = Channel<Int>(Channel.CONFLATED)

    /** Writes one chunk and waits for its callback (a second at most). */
    @Suppress("DEPRECATION")
    internal suspend fun writeChunk(characteristic: BluetoothGattCharacteristic): Boolean {
        // Drops any status left over from an earlier write, so the receive below waits for this
        // write's own callback.
        characteristicWrites.tryReceive()
        val res = bluetoothGatt.writeCharacteristic(characteristic)
        // The return value says only whether Android queued the write. The wait paces the next
        // chunk, and if no callback comes within 1000 ms the caller simply moves on.
        if (res) withTimeoutOrNull(1000L) { characteristicWrites.receive() }
        return res
    }

    internal lateinit var gattV5Characteristic: BluetoothGattCharacteristic
    internal lateinit var gattV5WriteCharacteristic: BluetoothGattCharacteristic
    internal lateinit var gattV5ReadCharacteristic: BluetoothGattCharacteristic

    /**
     * otaCompleteHandler being non-null marks an upgrade in progress: startUpgrade refuses a
     * second one, and cancelUpgrade completes it with GIZ_SDK_OTA_CANCEL before cancelling both
     * jobs.
     */
    internal var otaWaitLockJob: Job? = null
    internal var otaTimeoutJob: Job? = null
    internal var otaCompleteHandler: ((Result<Unit>) -> Unit)? = null

    /**
     * Payload bytes per write chunk, also given to every V5 parser. It starts at 255, is then set
     * from the Bluetooth version on the first profile (20 or 255), and becomes the negotiated MTU
     * minus 3 after onMtuChanged succeeds.
     */
    internal var currentBluetoothMtu: Int = 255

    /**
     * connect waits MAX_HCI_RETRY + 1 times, which is 4 with this value.
     */
    internal val MAX_HCI_RETRY = 3

    /**
     * Becomes true only in onDescriptorWrite. checkIsServiceAvailable demands it before any V2
     * write, and onMtuChanged starts discovery again while it is still false.
     */
    internal val isServiceAvailableStream = MutableStateFlow(false)
    /**
     * Login wins outright: a logged-in module is ONLINE_CONTROLLABLE. Otherwise the age of the
     * freshest sighting decides between ONLINE and OFFLINE, and a null discovery time is OFFLINE.
     * While ONLINE, the block sleeps until the sighting would reach 6000 ms and then fires
     * retryStream so the same inputs are judged again.
     */
    private fun createModuleCapacityStatusStream(
        discoverTimeStream: Flow<Long?>,
        isModuleLoginStream: Flow<Boolean>
    ): StateFlow<CapacityStatus> {
        // Trigger to notify the flow to re-evaluate the status,
        // e.g., when 6000ms time elapsed but not yet notified to be offline
        val retryStream =
            MutableSharedFlow<Unit>(replay = 1).also { it.tryEmit(Unit) }

        // retryStream replays one Unit and is seeded at creation, so the trigger already has a
        // value when collection starts. distinctUntilChanged drops the repeated ONLINE from each
        // re-check. stateIn runs the pipeline in moduleScope only while someone subscribes and
        // reports OFFLINE until the first result.
        return combineTransformLatest(
            discoverTimeStream,
            isModuleLoginStream,
            retryStream
        ) { discoverTime, isModuleLogin, _ ->
            if (isModuleLogin) {
                GizLog.logger.d("[BLE-TRACE][${associatedDevice.mac}] moduleCapacityStatusStream: ONLINE_CONTROLLABLE (login=true)")
                emit(CapacityStatus.ONLINE_CONTROLLABLE)
                return@combineTransformLatest
            }

            if (discoverTime == null) {
                emit(CapacityStatus.OFFLINE)
                return@combineTransformLatest
            }

            // The nanosecond difference is divided by 1000 twice to get milliseconds; a gap of
            // 2,500,000,000 ns gives 2500 ms.
            val currentTf = SystemClock.elapsedRealtimeNanos()
            val discoveryLatency =
                (currentTf - discoverTime) / 1000L / 1000L

            // Taking the smaller age lets either a recent scan or a recent online time keep the
            // module alive.
            val bestDiscoveryLatencyMs = min(
                discoveryLatency,
                System.currentTimeMillis() - lastOnlineTimeInMillis
            )
            // The comparison is strict, so a sighting exactly 6000 ms old is already OFFLINE.
            val isDeviceLiving = bestDiscoveryLatencyMs < BLUETOOTH_LIVE_THRESHOLD_IN_MILLIS
            if (isDeviceLiving) {
                GizLog.logger.d("[BLE-TRACE][${associatedDevice.mac}] moduleCapacityStatusStream: ONLINE (discoveryDelay=${discoveryLatency}ms, valid=true)")
                emit(CapacityStatus.ONLINE)
                // With a sighting 2000 ms old this waits 4000 ms. The re-check then finds an age
                // of at least 6000 ms and emits OFFLINE, unless a newer scan has updated
                // discoverTimeStream in the meantime.
                delay(BLUETOOTH_LIVE_THRESHOLD_IN_MILLIS - bestDiscoveryLatencyMs)
                retryStream.emit(Unit)
            } else {
                GizLog.logger.d("[BLE-TRACE][${associatedDevice.mac}] moduleCapacityStatusStream: OFFLINE (discoveryDelay=${discoveryLatency}ms, valid=false)")
                emit(CapacityStatus.OFFLINE)
            }
        }.distinctUntilChanged()
            .stateIn(
                moduleScope,
                started = SharingStarted.WhileSubscribed(),
                initialValue = CapacityStatus.OFFLINE
            )
    }

    /**
     * Handed to connectGatt for every link. It keeps its descriptor queue across links, so
     * onServicesDiscovered clears that queue before each new layout is set up.
     */
    private val bluetoothGattCallback =
        object : BluetoothGattCallback() {
            /** GATT takes one descriptor write at a time: the next waits for the first's callback. */
            private val descriptorWrites = ArrayDeque<BluetoothGattDescriptor>()

            // The characteristic is not consulted: bytes from the V2 characteristic and from both
            // V5 notify and indicate characteristics all reach onReceiveData the same way.
            fun handleDeviceRawData(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
                onReceiveData(value)
            }

            override fun onConnectionStateChange(
                gatt: BluetoothGatt,
                status: Int,
                newState: Int
            ) {
                val mac = associatedDevice.mac
                val stateStr = when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> "STATE_CONNECTED"
                    BluetoothProfile.STATE_DISCONNECTED -> "STATE_DISCONNECTED"
                    BluetoothProfile.STATE_CONNECTING -> "STATE_CONNECTING"
                    BluetoothProfile.STATE_DISCONNECTING -> "STATE_DISCONNECTING"
                    else -> "UNKNOWN($newState)"
                }
                GizLog.logger.d("[BLE-TRACE][$mac] onConnectionStateChange: status=$status(${if (status == BluetoothGatt.GATT_SUCCESS) "GATT_SUCCESS" else "HCI_ERR_$status)"}), state=$stateStr")

                // Only statuses 62 and 133 stop here. Any other failure status still falls through
                // to the state switch, so, for example, a disconnect reported with an error code
                // still cancels connectModuleJob.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    GizLog.logger.e("[$mac]Connection failed with status: $status")
                    // 错误码 62 / 133：视为瞬时错误，重新发起连接
                    if (status == 62 || status == 133) {
                        // The retry runs in moduleScope rather than inside the callback, and the
                        // early return skips handling the new state entirely.
                        moduleScope.launch {
                            GizLog.logger.e("[$mac]Connection failed with status,disconnect")
                            OnConnectionStateChangeRetry(gatt, mac, this@GizBleDeviceHandler).run()
                        }
                        return
                    }
                }

                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        GizLog.logger.d("[BLE-TRACE][$mac] onConnectionStateChange: STATE_CONNECTED, set isConnectToModuleStream=true")
                        // Being connected is not enough to write: checkIsServiceAvailable also
                        // waits for isServiceAvailableStream, which comes only after a descriptor
                        // write.
                        isConnectToModuleStream.value = true
                        hciRetryCount = 0  // 连接成功后重置 HCI 重试计数
                        // requestConnectionPriority exists from API 21; any exception it throws is
                        // logged and the link setup continues.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                                GizLog.logger.d("[BLE-TRACE][$mac] onConnectionStateChange: setConnectionPriority(HIGH) called")
                            } catch (e: Exception) {
                                GizLog.logger.e("[$mac] Failed to set connection priority: ${e.message}")
                            }
                        }

                        // On V2 the MTU request comes first and discovery follows from
                        // onMtuChanged. If requestMtu returns false no MTU callback will arrive,
                        // so discovery starts straight away.
                        val gizBleModuleProfile = moduleProfileStream.value
                        if (gizBleModuleProfile?.protocolVersion == GizProtocolVersionEnum.V2) {
                            GizLog.logger.d("[BLE-TRACE][$mac] onConnectionStateChange: V2, requesting MTU=${BLUETOOTH_MTU - 2}")
                            if (!gatt.requestMtu(BLUETOOTH_MTU - 2)) {
                                // requestMtu 失败立即 discover，不等待
                                GizLog.logger.d("[BLE-TRACE][$mac] onConnectionStateChange: requestMtu failed, calling discoverServices() directly")
                                gatt.discoverServices()
                            }
                        } else {
                            // V5: 跳过 MTU 协商，MTU 由 onUpdateModuleProfile 设置，直接发现服务
                            GizLog.logger.d("[BLE-TRACE][$mac] onConnectionStateChange: V5, calling discoverServices() directly, MTU=${currentBluetoothMtu}")
                            // V5 keeps the MTU chosen in onUpdateModuleProfile and goes straight
                            // to discovery.
                            gatt.discoverServices()
                        }
                    }

                    BluetoothProfile.STATE_DISCONNECTED -> {
                        GizLog.logger.d("[BLE-TRACE][$mac] onConnectionStateChange: STATE_DISCONNECTED, cancel connectModuleJob")
                        // Only the connect job is cancelled here; the connection flags are left as
                        // they are.
                        connectModuleJob?.cancel()
                    }
                }
            }

            // Whatever the status, discovery follows when the service is not yet usable. After a
            // failed negotiation the link goes on with the previous currentBluetoothMtu.
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                val mac = associatedDevice.mac
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Three bytes of each ATT packet are header, so a negotiated 515 leaves 512
                    // payload bytes, and a negotiated 185 only 182.
                    val realMtu = mtu - 3
                    // Kept only for the log line that shows the MTU before and after.
                    val old = currentBluetoothMtu
                    currentBluetoothMtu = realMtu
                    GizLog.logger.d("[BLE-TRACE][$mac] onMtuChanged: SUCCESS, mtu=$mtu, realMtu=$realMtu, currentBluetoothMtu $old->$currentBluetoothMtu")
                } else {
                    GizLog.logger.w("[$mac] onMtuChanged: FAILED(status=$status), will discoverServices() if needed")
                }
                // 就绪信号由 onDescriptorWrite 给出；此时若仍未就绪，重新发现服务
                if (!isServiceAvailableStream.value) {
                    GizLog.logger.d("[BLE-TRACE][$mac] onMtuChanged: service not ready, calling discoverServices()")
                    tryDiscoverServices(gatt)
                }
            }

            // 1. 检查服务
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                // A failed discovery is retried through tryDiscoverServices, and the same retry is
                // used below for every missing service, characteristic or descriptor, so discovery
                // repeats until the whole layout for the protocol version is found.
                val mac = associatedDevice.mac
                // 发现服务失败时重试
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    GizLog.logger.w("[$mac] onServicesDiscovered: FAILED(status=$status), retrying discoverServices()...")
                    tryDiscoverServices(gatt)
                    return
                }
                GizLog.logger.d("[BLE-TRACE][$mac] onServicesDiscovered: SUCCESS, services=${gatt.services?.size ?: 0}")
                // A write still pending from an earlier link never gets its callback.
                descriptorWrites.clear()

                // Needs the profile from onUpdateModuleProfile. Its protocol version picks the
                // service layout, and any version other than V2 or V5 sets nothing up, leaving
                // isServiceAvailableStream false.
                val deviceVersion = moduleProfileStream.value!!.protocolVersion
                when (deviceVersion) {
                    GizProtocolVersionEnum.V2 -> {
                        val gattService = gatt.getService(GATT_V2_SERVICE_UUID) ?: run {
                            GizLog.logger.e("[$mac] V2: GATT_V2_SERVICE_UUID not found, retry discoverServices()")
                            tryDiscoverServices(gatt)
                            return
                        }
                        gattCharacteristic = gattService.getCharacteristic(GATT_V2_CHARACTERISTIC_UUID) ?: run {
                            GizLog.logger.e("[$mac] V2: GATT_V2_CHARACTERISTIC_UUID not found")
                            tryDiscoverServices(gatt)
                            return
                        }
                        // Notification is enabled locally before the descriptor write that tells
                        // the module to send. This V2 write skips the descriptorWrites queue, and
                        // its callback's removeFirstOrNull on the empty queue returns null without
                        // effect.
                        gatt.setCharacteristicNotification(gattCharacteristic, true)
                        val descriptor = gattCharacteristic.getDescriptor(GATT_DESCRIPTOR_UUID) ?: run {
                            GizLog.logger.e("[$mac] V2: GATT_DESCRIPTOR_UUID not found")
                            tryDiscoverServices(gatt)
                            return
                        }
                        GizLog.logger.d("[BLE-TRACE][$mac] V2: writing descriptor to enable notifications, set isServiceAvailableStream=true when descriptor written")
                        // API 33 added a writeDescriptor overload that takes the value directly;
                        // older releases set the value on the descriptor and then write it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        } else {
                            @Suppress("DEPRECATION")
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                            gatt.writeDescriptor(descriptor)
                        }
                    }

                    GizProtocolVersionEnum.V5 -> {
                        val gattService = gatt.getService(GATT_V5_SERVICE_UUID) ?: run {
                            GizLog.logger.e("[$mac] V5: GATT_V5_SERVICE_UUID not found, retry discoverServices()")
                            tryDiscoverServices(gatt)
                            return
                        }
                        GizLog.logger.d("[BLE-TRACE][$mac] V5: found GATT_V5_SERVICE_UUID, init characteristics...")
                        // This characteristic writes without waiting for an acknowledgement, while
                        // the next one uses the default acknowledged write type.
                        gattV5Characteristic = (gattService.getCharacteristic(
                            GATT_V5_CHARACTERISTIC_FOR_WRITE_NO_RESPONSE_UUID
                        ) ?: run {
                            GizLog.logger.e("[$mac] V5: WRITE_NO_RESPONSE char not found")
                            tryDiscoverServices(gatt)
                            return
                        }).apply { writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE }
                        gattV5WriteCharacteristic = (gattService.getCharacteristic(
                            GATT_V5_CHARACTERISTIC_FOR_WRITE_UUID
                        ) ?: run {
                            GizLog.logger.e("[$mac] V5: WRITE char not found")
                            tryDiscoverServices(gatt)
                            return
                        }).apply { writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT }
                        gattV5ReadCharacteristic = gattService.getCharacteristic(
                            GATT_V5_CHARACTERISTIC_READ_UUID
                        ) ?: run {
                            GizLog.logger.e("[$mac] V5: READ char not found")
                            tryDiscoverServices(gatt)
                            return
                        }
                        // Indicate is queued before notify. Because GATT runs one descriptor write
                        // at a time, the notify descriptor goes out only after onDescriptorWrite
                        // for the indicate one.
                        enableNotifications(
                            gattService.getCharacteristic(
                                GATT_V5_CHARACTERISTIC_FOR_INDICATE_UUID
                            ) ?: run {
                                GizLog.logger.e("[$mac] V5: INDICATE char not found")
                                tryDiscoverServices(gatt)
                                return
                            },
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        )
                        enableNotifications(
                            gattService.getCharacteristic(
                                GATT_V5_CHARACTERISTIC_FOR_NOTIFY_UUID
                            ) ?: run {
                                GizLog.logger.e("[$mac] V5: NOTIFY char not found")
                                tryDiscoverServices(gatt)
                                return
                            },
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        )
                        GizLog.logger.d("[BLE-TRACE][$mac] V5: all characteristics initialized, set isServiceAvailableStream=true when descriptor written")
                    }

                    else -> {}
                }
            }

            // Queues the descriptor write for one characteristic. It acts on the bluetoothGatt
            // field rather than a callback's gatt, and it sets the value through the deprecated
            // setter on every API level.
            fun enableNotifications(
                characteristic: BluetoothGattCharacteristic,
                descriptorValue: ByteArray
            ) {
                bluetoothGatt.let {
                    GizLog.logger.i("enableNotifications : $characteristic $descriptorValue")
                    it.setCharacteristicNotification(characteristic, true)
                    val descriptor = characteristic.getDescriptor(GATT_DESCRIPTOR_UUID)
                    @Suppress("DEPRECATION")
                    descriptor.value = descriptorValue
                    descriptorWrites.addLast(descriptor)
                    // Only a write that finds the queue empty goes out at once. Example: indicate
                    // is added (size 1) and written; notify is added (size 2) and waits until
                    // onDescriptorWrite removes indicate and writes it.
                    if (descriptorWrites.size == 1) it.writeDescriptor(descriptor)
                }
            }

            // 2. 接收Notify数据，API 33 以下使用
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                // Before API 33 the payload is read from the characteristic, since this overload
                // has no value parameter.
                GizLog.logger.i("[${associatedDevice.mac}]start onCharacteristicChanged: ${characteristic.value.toHexString()}")
                handleDeviceRawData(characteristic, characteristic.value)
            }

            // 3. 接收Notify数据，API 33 及以上使用
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray
            ) {
                GizLog.logger.i("[${associatedDevice.mac}]start onCharacteristicChanged: ${value.toHexString()}")
                handleDeviceRawData(characteristic, value)
            }

            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                GizLog.logger.i("[${associatedDevice.mac}]start onCharacteristicRead: ${characteristic.value.toHexString()}")
                // Only successful reads of the V5 read characteristic are used; any other read is
                // logged and dropped.
                if (status == BluetoothGatt.GATT_SUCCESS && characteristic.uuid == GATT_V5_CHARACTERISTIC_READ_UUID) {
                    // The raw read bytes are wrapped into a V5 frame with command byte 127 and the
                    // next sn, so subscribers of receiveDataStreamV5 get it like any received
                    // frame. The parser is built with 10000 rather than currentBluetoothMtu, and
                    // only the first byte array of its output is emitted.
                    val v = BaseParserV5(10000)
                    v.pack(
                        127.toByte(),
                        snManageV5.getSnValue().toUInt(),
                        characteristic.value
                    )
                    receiveDataStreamV5.tryEmit(v.getByteArray().first())
                }
            }

            /** 失败重试调用 discoverServices */
            private fun tryDiscoverServices(gatt: BluetoothGatt) {
                // Retries run on Dispatchers.IO inside moduleScope, so they stop when that scope
                // is cancelled.
                moduleScope.launch(Dispatchers.IO) {
                    TryDiscoverServicesDelay(gatt).run()
                }
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // On a conflated channel trySend never suspends and replaces any unread status, so
                // writeChunk always sees the newest callback.
                characteristicWrites.trySend(status)
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int
            ) {
                val mac = associatedDevice.mac
                // The callback belongs to the head of the queue, so the head is removed before the
                // next one is sent.
                descriptorWrites.removeFirstOrNull()
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    descriptorWrites.firstOrNull()?.let { gatt.writeDescriptor(it) }
                    // V2 / V5 统一：Descriptor 写完成后才标记服务可用
                    GizLog.logger.d("[BLE-TRACE][$mac] onDescriptorWrite: SUCCESS, descriptor=${descriptor.uuid}, set isServiceAvailableStream=true")
                    // The first successful descriptor write raises the flag, so on V5 the service
                    // counts as usable once the indicate descriptor is written, even while the
                    // notify one is still queued.
                    isServiceAvailableStream.value = true
                } else {
                    GizLog.logger.w("[$mac] onDescriptorWrite: FAILED(status=$status), retry discoverServices()")
                    // After a failure the pending writes are dropped, because discovery will queue
                    // them again from scratch.
                    descriptorWrites.clear()
                    tryDiscoverServices(gatt)
                }
            }
        }

    /**
     * Reacts only to the adapter going from TURNING_ON to ON while isConnectGatt is set. If
     * connectGatt returns null the previous bluetoothGatt stays in place.
     */
    internal val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        0
                    )
                    val previousState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0
                    )
                    if (state == BluetoothAdapter.STATE_ON && previousState == BluetoothAdapter.STATE_TURNING_ON && isConnectGatt) {
                        bluetoothGatt = connectGatt()
                            ?: return
                    }
                }
            }
        }
    }

    /**
     * Read-only view of the base handler's connection flag, which the connection callback sets on
     * STATE_CONNECTED.
     */
    internal fun subscribeModuleConnectionState(): StateFlow<Boolean> = isConnectToModuleStream.asStateFlow()

    /**
     * A module that is already logged in returns success at once. A second call during a connect
     * fails with GIZ_SDK_CONNECTING without touching the flag owned by the first call. A thrown
     * exception, cancellation included, clears the flag and is rethrown.
     */
    override suspend fun connect(): Result<Unit> {

        val mac = associatedDevice.mac
        GizLog.logger.d("[BLE-TRACE][$mac] connect() start, alreadyLogin=${isModuleLoginStream.value}")

        if (isModuleLoginStream.value) {
            GizLog.logger.d("[BLE-TRACE][$mac] connect() already online, skip")
            return Result.success(Unit)
        }

        if (isConnecting) {
            GizLog.logger.w("[BLE-TRACE][$mac] connect() already connecting, skip")
            return Result.failure(GizConnectException.GIZ_SDK_CONNECTING)
        }
        isConnecting = true

        try {
            // Four waits in total: the first connectAsync plus three retries. Each timeout but the
            // last disconnects, pauses 500 ms and starts a fresh link; the last only disconnects.
            val maxAttempts = MAX_HCI_RETRY + 1  // 初始 + 重试
            connectAsync()
            repeat(maxAttempts) { attempt ->
                GizLog.logger.d("[BLE-TRACE][$mac] connect() attempt=${attempt + 1}/$maxAttempts, waiting for login...")
                // first { it } returns as soon as the login flag is true, straight away if it
                // already is. A null result means CONNECT_TIMEOUT ran out.
                val loginStatus = withTimeoutOrNull(CONNECT_TIMEOUT) {
                    isModuleLoginStream.first { it }
                }
                if (loginStatus == null) {
                    GizLog.logger.w("[$mac] connect() timeout, retrying (${attempt + 2}/$maxAttempts)...")
                    // On the third timeout (attempt 2 of 0..3) this disconnects, waits 500 ms and
                    // starts the fourth link. On the fourth timeout it only disconnects, and the
                    // loop ends in failure.
                    disConnect()
                    if (attempt < maxAttempts - 1) {
                        delay(500L)
                        connectAsync()
                    }
                } else {
                    GizLog.logger.d("[BLE-TRACE][$mac] connect() success on attempt ${attempt + 1}")
                    isConnecting = false
                    return Result.success(Unit)
                }
            }
            disConnect()
            GizLog.logger.e("[$mac] connect() FAILED after $maxAttempts attempts")
            isConnecting = false
            return Result.failure(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
        } catch (e: Throwable) {
            isConnecting = false
            throw e
        }
    }

    @Synchronized
    override fun connectAsync() {
        val mac = associatedDevice.mac
        if (isModuleLoginStream.value) {
            GizLog.logger.d("[BLE-TRACE][$mac] connectAsync() skip, already online")
            return
        }

        GizLog.logger.d("[BLE-TRACE][$mac] connectAsync() launching coroutine...")
        val oldJob = connectModuleJob
        val gen = ++connectGeneration
        connectModuleJob = moduleScope.launch(Dispatchers.Main) {
            connectAsync(mac, oldJob, gen)
        }
    }

    /**
     * With no GATT link this is a no-op success. Otherwise it waits for the connect job to finish
     * cancelling, then stamps the discovery time with now, so a module that is not logged in reads
     * ONLINE for up to 6000 ms after disconnecting.
     */
    override suspend fun disConnect(): Result<Unit> {
        val mac = associatedDevice.mac
        GizLog.logger.d("[BLE-TRACE][$mac] disConnect() called")
        if (!isConnectGatt) {
            GizLog.logger.i("ble is not connect")
            return Result.success(Unit)
        }
        connectModuleJob?.cancelAndJoin()

        discoverTimeStream.value = SystemClock.elapsedRealtimeNanos()
        return Result.success(Unit)
    }

    /**
     * Built once during construction; the base-class streams and moduleScope already exist at this
     * point, because superclass initializers run before this class's property initializers.
     */
    private val moduleCapacityStatusStream =
        createModuleCapacityStatusStream(discoverTimeStream, isModuleLoginStream)

    override fun subscribeStatus(): StateFlow<CapacityStatus> {
        return moduleCapacityStatusStream
    }

    /** 根据协议版本自动分发写入：V5 写入不支持，V2 按 BLE GATT MTU 分包写入 */
    override suspend fun writeData(data: ByteArray): Throwable? {
        // A null profile takes the V2 path, which then fails at checkIsServiceAvailable unless a
        // link is ready.
        return when (moduleProfileStream.value?.protocolVersion) {
            GizProtocolVersionEnum.V5 -> GizCtrlException.GIZ_SDK_DEVICE_NOT_READY
            else -> writeV2Data(data)
        }
    }

    override suspend fun sendDp(vararg dps: Pair<String, Any>): Result<Unit> {
        return when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                // Every V5 data-point request needs the product's data-point config text; without
                // it this returns GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE before anything is sent.
                val dpConfig = associatedDevice.get(DeviceAttribute.DataPointConfigText) as String?
                    ?: return Result.failure(GizParseException.GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE)
                val v = DataPointParserV5(currentBluetoothMtu)
                v.pack(
                    snManageV5.getSnValue().toUInt(),
                    dpConfig,
                    *dps
                )
                // The reply is awaited with a 2000 ms value, and map {} drops the decoded frame so
                // the caller sees only success or failure.
                writeV5CommandWithSnCallback(v, DataPointParserV5::class.java, 2000L).apply {
                    onSuccess { GizLog.logger.i("[${associatedDevice.mac}]SendDp Successful") }
                    onFailure {
                        GizLog.logger.w(
                            it, "[${associatedDevice.mac}]SendDp Error"
                        )
                    }
                }.map { }
            }

            else -> super.sendDp(*dps)
        }
    }

    /**
     * V5 modules need no reset-flag query, so success is returned without any traffic.
     */
    override suspend fun queryResetFlag(): Result<Unit> {
        return when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> Result.success(Unit)
            else -> super.queryResetFlag()
        }
    }

    override suspend fun getDeviceInfo(): Result<DeviceInfoData> {
        return when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                // Packed with only an sn; the reply is decoded as GetDeviceInfoV5 through
                // decodeResponseCommandV5.
                val v = GetDeviceInfoV5(currentBluetoothMtu)
                v.pack(snManageV5.getSnValue().toUInt())
                GizLog.logger.i("start get device info")
                writeV5CommandWithCallback(
                    v, GetDeviceInfoV5::class.java, intArrayOf(127), 2000L
                )
            }

            else -> super.getDeviceInfo()
        }
    }

    override suspend fun getDp(dps: JsonArray): Result<JsonObject> {
        return when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                val dpConfig = associatedDevice.get(DeviceAttribute.DataPointConfigText) as String?
                    ?: return Result.failure(GizParseException.GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE)
                val v = GetDeviceStatusParserV5(currentBluetoothMtu)
                v.pack(
                    snManageV5.getSnValue().toUInt(), dpConfig, dps
                )
                // The request is a status query, but the reply is decoded as a DataPointParserV5
                // frame and only its dataPoint object is returned.
                writeV5CommandWithSnCallback(v, DataPointParserV5::class.java, 2000L).mapCatching { it.dataPoint }
            }

            else -> super.getDp(dps)
        }
    }

    /**
     * With no profile this fails with GIZ_SDK_DEVICE_NOT_READY, and a profile that does not
     * require authentication counts as authenticated. V2 goes to the base handler, and V5 sends a
     * login frame carrying the cached key.
     */
    override suspend fun authentication(): Result<Boolean> {
        val mac = associatedDevice.mac
        val profile = moduleProfileStream.value
            ?: return Result.failure(GizCtrlException.GIZ_SDK_DEVICE_NOT_READY)
        if (!profile.requiresAuthentication) {
            GizLog.logger.d("[BLE-TRACE][$mac] authentication() skip, no auth required")
            return Result.success(true)
        }

        return when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                val key = associatedDevice.productKey
                val deviceId = associatedDevice.mac
                val authMethod = profile.authenticationMethod
                // With no cached entry for this product key, mac and method, the login goes out
                // with an empty key.
                val bleKey = GizTripletCache.get(key, deviceId, authMethod) ?: ""
                GizLog.logger.d("[BLE-TRACE][$mac] authentication() V5: sending login cmd, bleKey=${if (bleKey.isEmpty()) "EMPTY" else "***"}, sn=${snManageV5.getSnValue()}")
                val v = LoginParserV5(currentBluetoothMtu).pack(
                    snManageV5.getSnValue().toUInt(), bleKey
                )
                // The login reply's result flag becomes the Result value. A failed call or a false
                // result both remove the cache entry for this product key and mac.
                writeV5CommandWithCallback(
                    v,
                    LoginParserV5::class.java,
                    intArrayOf(9),
                    2000L
                ).map { it.result }.apply {
                    onSuccess { GizLog.logger.d("[BLE-TRACE][$mac] authentication() V5 SUCCESS") }
                    if (getOrNull() != true) { // a rejected key (result false) fails the login too
                        GizLog.logger.e("[$mac] authentication() V5 FAILED: bleKey=${if (bleKey.isEmpty()) "EMPTY" else "***"}")
                        GizTripletCache.removeCache(associatedDevice.productKey, associatedDevice.mac)
                    }
                }
            }

            else -> super.authentication()
        }
    }

    /** A BLE module takes them as a WifiConfigParser frame, under the sn the cloud poll uses. */
    override suspend fun writeWiFiCredentials(request: ConfigureNetworkRequestCommand, ssid: String, password: String): Throwable? =
        writeData(WifiConfigParser().pack(ssid, password, request.serialNumber))

    /**
     * Returns null as soon as the write is launched. The chunks go out later on Dispatchers.IO, so
     * errors from the writes themselves never reach the caller.
     */
    private suspend fun writeV2Data(data: ByteArray): Throwable? {
        val checkError = checkIsServiceAvailable()
        val mac = associatedDevice.mac
        if (checkError != null) return checkError

        // The mutex keeps each frame's chunks together. Holding it through the 100 ms delay after
        // the last chunk spaces consecutive frames at least that far apart.
        moduleScope.launch(Dispatchers.IO) {
            writeMutex.withLock {
                // Data is cut into chunks of currentBluetoothMtu bytes. With 600 bytes and MTU
                // 255, offsets 0, 255 and 510 give chunks of 255, 255 and 90 bytes.
                for (offset in data.indices step currentBluetoothMtu) {
                    @Suppress("DEPRECATION")
                    gattCharacteristic.value = data.copyOfRange(
                        offset, minOf(offset + currentBluetoothMtu, data.size)
                    )
                    @Suppress("DEPRECATION")
                    GizLog.logger.i("[$mac]start writeCharacteristic to ${gattCharacteristic.uuid}: ${gattCharacteristic.value.toHexString()}")
                    val res = writeChunk(gattCharacteristic)
                    GizLog.logger.i("send ble data res : $res")
                }
                delay(100L)
            }
        }
        // A null result means only that the link was ready and the write was launched.
        return null
    }

    /**
     * Until a profile is known, every version-dependent method takes the V2 path.
     */
    private fun getDeviceVersion(): GizProtocolVersionEnum {
        return moduleProfileStream.value?.protocolVersion ?: GizProtocolVersionEnum.V2
    }

    /**
     * Any pending upgrade is first completed with GIZ_SDK_OTA_CANCEL and its timers cancelled. The
     * completion command is then sent in every case, even when no upgrade was running.
     */
    override suspend fun cancelUpgrade(): Result<Unit> {
        if (otaCompleteHandler != null) {
            otaCompleteHandler?.invoke(Result.failure(GizOTAException.GIZ_SDK_OTA_CANCEL))

            otaTimeoutJob?.cancel()
            otaWaitLockJob?.cancel()
        }

        when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> {
                val v = OTAComplateV5(currentBluetoothMtu)
                v.pack(snManageV5.getSnValue().toUInt())
                // V5 sends the completion frame on the write-no-response characteristic.
                writeV5Data(v, gattV5Characteristic)
            }

            GizProtocolVersionEnum.V2 -> {
                val otaCompleteParser = OtaCompleteParser()
                otaCompleteParser.pack()
                writeData(otaCompleteParser.packRawData)
            }

            else -> {}
        }

        // Reports success whatever writeData returned.
        return Result.success(Unit)
    }

    /**
     * The caller stays suspended until the launched upgrade resumes the continuation it is given.
     * A busy handler is reported at once through the same continuation.
     */
    override suspend fun startUpgrade(
        firmwareType: GizOTAFirmwareType, processHandler: (OTAProgressData) -> Unit
    ): Result<Unit> {
        return suspendCoroutine { continuation ->
            // 判断OTA是否正在升级
            if (otaCompleteHandler != null) {
                GizLog.logger.i("GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE")
                continuation.resume(Result.failure(GizOTAException.GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE))
                return@suspendCoroutine
            }

            val deviceVersion = getDeviceVersion()
            GizLog.logger.i("start ble Update: version $deviceVersion")

            when (deviceVersion) {
                GizProtocolVersionEnum.V5 -> moduleScope.launch(Dispatchers.Main) {
                    launchUpgradeV5(this@GizBleDeviceHandler, firmwareType, processHandler, continuation)
                }

                GizProtocolVersionEnum.V2 -> moduleScope.launch(Dispatchers.Main) {
                    launchUpgradeV2(this@GizBleDeviceHandler, firmwareType, processHandler, continuation)
                }

                else -> {}
            }
        }
    }

    override fun onReceiveData(value: ByteArray) {
        // Bytes that arrive before a profile is known are dropped.
        val protocolVersion = moduleProfileStream.value?.protocolVersion ?: return
        when (protocolVersion) {
            GizProtocolVersionEnum.V5 -> {
                // Chunks pile up in tmpRawDataV5 until it reports a complete frame. An empty
                // result is not emitted, and the buffer is cleaned either way so the next frame
                // starts fresh.
                tmpRawDataV5.push(value)
                if (tmpRawDataV5.isDone) {
                    val finalRawData = tmpRawDataV5.getRawData()
                    if (finalRawData.isNotEmpty()) {
                        // tryEmit never suspends. With 256 frames waiting for slow subscribers,
                        // the oldest is dropped.
                        receiveDataStreamV5.tryEmit(finalRawData)
                    }
                    tmpRawDataV5.clean()
                }
            }

            else -> super.onReceiveData(value)
        }
    }

    /**
     * While no profile is known the V2 base stream is used. When the version changes,
     * flatMapLatest cancels the old stream and starts the new one, and flowOn moves V5 parsing
     * onto Dispatchers.Default.
     */
    override fun subscribeDp(): Flow<JsonObject> {
        // The path follows the module's protocol version as its profile becomes known.
        return moduleProfileStream.map { getDeviceVersion() }.distinctUntilChanged().flatMapLatest { version ->
            when (version) {
                // Frames are kept only when their command (second byte) is 0x01 or 0x03, then when
                // their fifth byte is one of the business codes. retry() resubscribes after any
                // error, such as a parse failure, with no limit.
                GizProtocolVersionEnum.V5 -> receiveCommandStreamV5().filter { it.isNotEmpty() }
                    .filterDeviceCommandV5(0x01, 0x03)
                    .filterDeviceBusinessCommandV5(0x14, 0x13, 0x3, 0x4)
                    .let { SubscribeDpFilter(it, this) }.mapToV5DataPoint()
                    .flowOn(Dispatchers.Default).retry()

                else -> super.subscribeDp()
            }
        }
    }

    /**
     * Opens a direct link (autoConnect false) over LE. Any exception, such as a SecurityException
     * from missing Bluetooth permission, is logged and turned into null.
     */
    internal fun connectGatt(): BluetoothGatt? {
        val mac = associatedDevice.mac
        GizLog.logger.d("[BLE-TRACE][$mac] connectGatt() calling bluetoothDevice.connectGatt(autoConnect=false, TRANSPORT_LE)")
        return try {
            val gatt = bluetoothDevice.connectGatt(
                applicationContext,
                false,
                bluetoothGattCallback,
                BluetoothDevice.TRANSPORT_LE
            )
            GizLog.logger.d("[BLE-TRACE][$mac] connectGatt() returned gatt=$gatt")
            gatt
        } catch (e: Exception) {
            GizLog.logger.e("[$mac] connectGatt() EXCEPTION: ${e.message}")
            null
        }
    }

    /**
     * Runs on each scan of the module and always refreshes the discovery time. Only the first call
     * wires up the context, manager, adapter, device and MTU, and starts the reset-command
     * collectors. Later calls replace the profile only when isSame reports a difference, and never
     * reset the MTU or the device.
     */
    internal fun onUpdateModuleProfile(gizBleModuleProfile: GizBleModuleProfile) {
        val mac = associatedDevice.mac
        discoverTimeStream.value = gizBleModuleProfile.scanResult.timestampNanos
        if (moduleProfileStream.value == null) {
            GizLog.logger.d("[BLE-TRACE][$mac] onUpdateModuleProfile: FIRST INIT, protocol=${gizBleModuleProfile.protocolVersion}, blueToothVersion=${gizBleModuleProfile.blueToothVersion}, requiresAuth=${gizBleModuleProfile.requiresAuthentication}")
            applicationContext = gizBleModuleProfile.context
            bluetoothManager =
                applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothAdapter = bluetoothManager.adapter
            bluetoothDevice = gizBleModuleProfile.scanResult.device
            // The profile is stored before runSubscribeDeviceResetCmd below, because that method
            // reads the version from it.
            moduleProfileStream.value = gizBleModuleProfile

            // A when used as a value must be exhaustive, so these branches cover every
            // BlueToothVersion constant.
            currentBluetoothMtu = when (gizBleModuleProfile.blueToothVersion) {
                BlueToothVersion.BLE4 -> 20
                BlueToothVersion.BLE42, BlueToothVersion.BLE50 -> 255
            }

            runSubscribeDeviceResetCmd()
        } else if (!gizBleModuleProfile.isSame(moduleProfileStream.value)) {
            // Later profiles change the stored profile but keep the Bluetooth objects captured
            // from the first one.
            moduleProfileStream.value = gizBleModuleProfile
        }
    }

    override val moduleProfile: GizBleModuleProfile?
        get() = moduleProfileStream.value

    override fun subscribeModuleProfile(): StateFlow<GizBleModuleProfile?> {
        return moduleProfileStream.asStateFlow()
    }

    /**
     * Both a missing link and unready services report the same exception, so the caller cannot
     * tell the two apart.
     */
    internal fun checkIsServiceAvailable(): Throwable? {
        if (!isConnectToModuleStream.value) {
            return GizCtrlException.GIZ_SDK_BLE_CANNOT_FIND_DEVICE_SERVER_OR_CHARACTERISTICS
        }
        if (!isServiceAvailableStream.value) {
            return GizCtrlException.GIZ_SDK_BLE_CANNOT_FIND_DEVICE_SERVER_OR_CHARACTERISTICS
        }

        return null
    }

    override fun deregister() {
        // Runs in a fresh main-thread scope rather than moduleScope, so the disconnect does not
        // depend on moduleScope being alive.
        CoroutineScope(Dispatchers.Main).launch {
            GizLog.logger.i("ble deregister. clean gatt.")
            disConnect()
        }
    }

    /**
     * Chooses a parser by the requested class, each built with the current MTU, and casts the
     * parsed object unchecked to T. Any class outside this table gives a failure, while exceptions
     * thrown by a parser propagate instead of becoming a failed Result.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> decodeResponseCommandV5(
        dataToDecode: ByteArray, responseCommandType: Type
    ): Result<T> {
        return when (responseCommandType) {
            LoginParserV5::class.java -> Result.success(
                LoginParserV5(currentBluetoothMtu).parse(dataToDecode) as T
            )

            GetDeviceInfoV5::class.java -> Result.success(
                GetDeviceInfoV5(currentBluetoothMtu).parse(dataToDecode) as T
            )

            // When the data-point config is missing, the non-null assertion throws instead of
            // returning a failure.
            DataPointParserV5::class.java -> {
                val dpConfig = associatedDevice.get(DeviceAttribute.DataPointConfigText) as String?
                Result.success(
                    DataPointParserV5(currentBluetoothMtu).parse(dataToDecode, dpConfig!!) as T
                )
            }

            CheckDeviceOtaStateV5::class.java -> Result.success(
                CheckDeviceOtaStateV5(currentBluetoothMtu).parse(dataToDecode) as T
            )

            BleResetParserV5::class.java -> Result.success(
                BleResetParserV5(currentBluetoothMtu).parse(dataToDecode) as T
            )

            OTAComplateV5::class.java -> Result.success(
                OTAComplateV5(currentBluetoothMtu).parse(dataToDecode) as T
            )

            OTADataV5::class.java -> Result.success(
                OTADataV5(currentBluetoothMtu).parse(dataToDecode) as T
            )

            else -> Result.failure(Throwable("Decoding failed"))
        }
    }

    /**
     * Called once, from the first profile, so the collectors follow the protocol version known at
     * that moment.
     */
    private fun runSubscribeDeviceResetCmd() {
        when (getDeviceVersion()) {
            GizProtocolVersionEnum.V5 -> subscribeDeviceResetCmdV5()
            GizProtocolVersionEnum.V2 -> subscribeDeviceResetCmdV2()
            else -> {}
        }
    }

    /**
     * Two collectors run side by side in moduleScope: one for reset responses, handled by
     * ResetCmdCollector with this handler, and one for set-reset acknowledgements.
     */
    private fun subscribeDeviceResetCmdV2() {
        moduleScope.launch(Dispatchers.Main) {
            receiveCommandStream().filterDeviceCommand(DeviceCommandConstant.RESET_RES.commandCode)
                .collect(ResetCmdCollector(this@GizBleDeviceHandler))
        }

        moduleScope.launch(Dispatchers.Main) {
            receiveCommandStream().filterDeviceCommand(DeviceCommandConstant.SET_RESET_RES.commandCode)
                .collect(ResetAckCollector)
        }
    }

    internal fun Flow<ByteArray>.mapToV5DataPoint(): Flow<JsonObject> {
        return map {
            // The config is read again for every frame, so a config that changes takes effect on
            // the next frame; a missing one throws, which subscribeDp's retry() then resubscribes
            // after.
            val dpConfig = associatedDevice.get(DeviceAttribute.DataPointConfigText) as String?
            DataPointParserV5(currentBluetoothMtu).parse(it, dpConfig!!).dataPoint
        }
    }

    /**
     * As member extensions these can be called only with this handler in scope, as subscribeDp
     * does; each passes its vararg codes on as an IntArray.
     */
    internal fun Flow<ByteArray>.filterDeviceCommandV5(vararg commands: Int): Flow<ByteArray> =
        CommandFilterFlow(this, commands)

    internal fun Flow<ByteArray>.filterDeviceBusinessCommandV5(vararg commands: Int): Flow<ByteArray> =
        FilterDeviceBusinessCommandV5Flow(this, commands)

    internal fun Flow<ByteArray>.filterDeviceCommandSnV5(vararg sns: Int): Flow<ByteArray> =
        SnFilterFlow(this, sns)

    /**
     * Each frame is decoded on its own, so a frame of an unexpected class gives a failed Result
     * without ending the flow.
     */
    internal fun <T : BaseParserV5> Flow<ByteArray>.mapToDeviceResponseCommandV5(
        classOfT: Class<T>
    ): Flow<Result<T>> {
        return map {
            decodeResponseCommandV5<T>(it, classOfT)
        }
    }

    /**
     * receiveDataStreamV5 has no replay, so a collector sees only frames emitted after it starts;
     * each frame passing through is logged.
     */
    internal fun receiveCommandStreamV5(): Flow<ByteArray> {
        return receiveDataStreamV5
            .onEach { GizLog.logger.d("receiveCommandStreamV5") }
    }
}
