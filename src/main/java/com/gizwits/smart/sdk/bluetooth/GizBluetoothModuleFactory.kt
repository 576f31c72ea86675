/*
 * Finds BLE devices by scanning for advertisements that match a fixed set of service UUIDs. It
 * parses their manufacturer-specific data into a product key, a device id and capability flags,
 * registers each device with a BLE handler, and publishes the list of devices seen. initialize
 * wires up the activity lifecycle callbacks, the adapter-state receiver and the scan filters, and
 * must run before startScan. startScan and stopScan toggle isScanDeviceEnabled under this object's
 * monitor. An activity pause stops scanning and the next resume restarts it; the adapter turning
 * back on resumes a scan that was enabled. deregister empties the device list but leaves scanning
 * alone.
 */
package com.gizwits.smart.sdk.bluetooth

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceManager
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.common.AuthenticationMethodEnum
import com.gizwits.smart.sdk.common.BlueToothType
import com.gizwits.smart.sdk.common.BlueToothVersion
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizBleModuleProfile
import com.gizwits.smart.sdk.common.GizProtocolVersionEnum
import com.gizwits.smart.sdk.core.module.GizBaseHandler
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object GizBluetoothModuleFactory : GizBaseHandler() {
    /**
     * The count goes up in both onActivityStarted and onActivityResumed and down in both pause and
     * stop, so it stays positive while any activity is between start and stop.
     */
    private val appLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        private var foregroundStateCount = 0

        val isAppInForeground: Boolean
            get() = foregroundStateCount > 0

        override fun onActivityStarted(activity: Activity) {
            foregroundStateCount++
        }

        override fun onActivityResumed(activity: Activity) {
            //app relaunch
            if (needRestartScan) {
                // Restarts 200 ms after resume, off the main thread, unless a pause comes first.
                // The flag is cleared only after startScan has run.
                restartScanJob = GlobalScope.launch {
                    delay(200)
                    GizLog.logger.i("app resumed, restart ble scan")
                    startScan()
                    // The flag is cleared even when startScan returned early because scanning was
                    // already on, the adapter was off or permissions were missing.
                    needRestartScan = false
                }
            }

            //app lifecyle tracker
            foregroundStateCount++
        }

        // A pause stops a running scan and marks it for restart on the next resume.
        override fun onActivityPaused(activity: Activity) {
            //app lifecyle tracker
            foregroundStateCount--

            //stop scan
            restartScanJob?.cancel()
            // This must run before stopScan, which clears isScanDeviceEnabled; checked afterwards,
            // it would always read false and the scan would never be restarted.
            if (isScanDeviceEnabled) needRestartScan = true
            stopScan()
        }

        override fun onActivityStopped(activity: Activity) {
            foregroundStateCount--
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }
    internal var needRestartScan = false
    /**
     * The pending resume job is kept so that a pause within the 200 ms delay can cancel it before
     * it calls startScan.
     */
    private var restartScanJob: Job? = null

    private lateinit var bluetoothAdapter: BluetoothAdapter
    private lateinit var bluetoothManager: BluetoothManager
    /**
     * On API 31 (S) and later the scan needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; on earlier
     * levels it needs both location permissions. startScanLocked requires every entry in this list
     * to be granted.
     */
    private val scanBleDevicePermissions: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    /**
     * initialize fills this list, and a scan result is delivered when it matches any one of the
     * filters.
     */
    private var scanFilters: ArrayList<ScanFilter> = ArrayList()
    private var scanSettings: ScanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
    /**
     * This is true only between a successful startScanLocked and stopScan. It guards against
     * starting twice and is read by the pause handler and the adapter-state receiver.
     */
    private var isScanDeviceEnabled: Boolean = false
    /**
     * The contains check before each add keeps this list free of duplicates. The flow below always
     * receives a toList copy, so later appends do not change a value collectors already hold.
     */
    private val bluetoothDeviceList: MutableList<GizDevice> = ArrayList()
    private val mutableBluetoothDeviceListStream: MutableStateFlow<List<GizDevice>> = MutableStateFlow(emptyList())
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                //Bluetooth state changed
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra reads as 0, which never equals STATE_ON, so the broadcast is
                    // ignored.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    val previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0)
                    if (state == BluetoothAdapter.STATE_ON && previousState == BluetoothAdapter.STATE_TURNING_ON) {
                        synchronized(GizBluetoothModuleFactory) {
                            if (isScanDeviceEnabled) {
                                // startScan would bail out here because isScanDeviceEnabled stays
                                // true when the adapter turns off (stopScan is not called). The
                                // locked variant skips that guard and registers the callback
                                // again.
                                startScanLocked()//Turn on bluetooth and auto restart scan
                            }
                        }
                    }
                }
            }
        }
    }
    private val bluetoothScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results without raw advertisement bytes are dropped.
            val scanRecord = result.scanRecord?.bytes ?: return

            var record = scanRecord.copyOf()

            // These defaults apply when no 0x3D00 payload is present; a 19-byte payload can still
            // override configured and requiresAuthentication.
            var pk: String? = null
            var did: String? = null
            var blueToothVersion: BlueToothVersion = BlueToothVersion.BLE42
            var blueToothType: BlueToothType = BlueToothType.GATT
            var protocolVersion: GizProtocolVersionEnum = GizProtocolVersionEnum.V2
            var configured: Boolean = true
            var supportOTA: Boolean = false
            var authenticationMethod: AuthenticationMethodEnum = AuthenticationMethodEnum.ONE_PRODUCT_KEY
            var requiresAuthentication: Boolean = true
            try {
                // The loop walks length-type-data structures. The length byte counts the type byte
                // plus the data, so the next structure starts at len + 1. For example, 03 FF 01 02
                // has len 3, type FF and data 01 02, and the next structure begins at index 4.
                while (record.isNotEmpty()) {
                    val len = record[0].toInt() and 0xFF
                    if (len > record.size - 1 || record.size == 1) {
                        break
                    }
                    // Only manufacturer specific data (type 0xFF) is parsed
                    if (record[1].toInt() and 0xFF != 0xFF) {
                        record = record.copyOfRange(len + 1, record.size)
                        continue
                    }
                    // The data is the len - 1 bytes after the length and type bytes.
                    val scanData = record.copyOfRange(2, len + 1)
                    if (scanData.size < 2) {
                        break
                    }

                    // When the first two bytes, read big-endian, equal 0x3D00, a fixed layout is
                    // used: byte 2 is the version, byte 3 the flags, bytes 4–7 the short product
                    // key and bytes 8–13 the device id. A shorter payload throws an index error,
                    // which the catch below turns into a dropped result.
                    if ((scanData[0].toInt() and 0xFF) shl 8 or (scanData[1].toInt() and 0xFF) == 0x3D00) {
                        val versionByte: Int = scanData[2].toInt() and 0xFF
                        // The low nibble gives the protocol version and the high nibble the type;
                        // for example, 0x12 yields 2 and 1.
                        protocolVersion = GizProtocolVersionEnum.fromInt(versionByte and 0b00001111)
                        blueToothType = BlueToothType.fromInt(versionByte and 0b11110000 shr 4)

                        val flagByte: Int = scanData[3].toInt() and 0xFF
                        // Bits 0-2 give blueToothVersion, bit 3 supportOTA, bit 4
                        // requiresAuthentication, bit 5 authenticationMethod and bit 6 configured.
                        // For example, 0x5A gives blueToothVersion 2, supportOTA,
                        // requiresAuthentication and configured true, and authenticationMethod 0.
                        blueToothVersion = BlueToothVersion.fromInt(flagByte and 0b00000111)
                        configured = flagByte and 0b01000000 shr 6 != 0
                        requiresAuthentication = flagByte and 0b00010000 shr 4 != 0
                        authenticationMethod = AuthenticationMethodEnum.fromInt(flagByte and 0b00100000 shr 5)
                        supportOTA = flagByte and 0b00001000 shr 3 != 0

                        val shortPK = scanData.copyOfRange(4, 8).toHexString()
                        // If the short key matches no configured product, pk stays null and the
                        // result is discarded after parsing.
                        val productInfo = GizSDKManager.configuration.getProductWithShotProductKey(shortPK)
                        pk = productInfo?.productKey
                        did = scanData.copyOfRange(8, 14).toHexString()
                    } else {
                        // Other payloads are recognized only by their length. Separate structures
                        // in one record can supply pk and did independently, and a later structure
                        // overwrites an earlier value.
                        when (scanData.size) {
                            6 -> {
                                did = scanData.toHexString()
                            }
                            7 -> {
                                did = scanData.copyOfRange(1, scanData.size).toHexString()
                            }
                            16 -> {
                                pk = parseProductKey(scanData)
                            }
                            19 -> {
                                //The first byte is the product key length, followed by the product key
                                val first = scanData[0].toInt() and 0xFF
                                // With first = 16, the key is bytes 1–16, the flag count is at
                                // index 17 and the flag byte is at index 18, which exactly fills
                                // 19 bytes.
                                pk = parseProductKey(scanData.copyOfRange(1, first + 1))
                                //The next byte is the number of flag bytes that follow
                                val second = scanData[first + 1].toInt() and 0xFF
                                if (second == 1) { //其他标识字节数 = 1
                                    //Each bit marks a flag
                                    val flagData = scanData.copyOfRange(first + 2, first + 2 + second)
                                    // Round-tripping one byte through hex gives a value from 0 to
                                    // 255.
                                    val flag = flagData.toHexString().toInt(16)
                                    // Here the flag bits are inverted compared with the 0x3D00
                                    // layout: a clear bit sets the flag. For example, 0x02 gives
                                    // configured true and requiresAuthentication false.
                                    configured = flag and 1 == 0
                                    requiresAuthentication = (flag shr 1) and 1 == 0
                                }
                            }
                        }
                    }
                    record = record.copyOfRange(len + 1, record.size)
                }
            } catch (e: Exception) {
                // Any exception during parsing drops the whole scan result silently.
                return
            }

            if (pk == null || did == null) {
                return
            }

            //注册设备
            val device = GizDeviceManager.registerDevice(pk, did, true) ?: return

            // The handler is created with a check, a lock and a recheck, so concurrent callbacks
            // for the same device attach only one handler. The lock object is shared by all
            // devices.
            if (device[DeviceAttribute.BleCapacity] == null) {
                synchronized(DeviceAttribute.BleCapacity) {
                    if (device[DeviceAttribute.BleCapacity] == null) {
                        device.set(DeviceAttribute.BleCapacity, GizBleDeviceHandler(device))
                    }
                }
            }
            val bleDeviceHandler: GizBleDeviceHandler =
                device[DeviceAttribute.BleCapacity] as GizBleDeviceHandler

            // Every result, including repeats of a known device, refreshes the handler with the
            // latest ScanResult and parsed flags.
            bleDeviceHandler.onUpdateModuleProfile(
                GizBleModuleProfile(
                    applicationContext,
                    result,
                    protocolVersion,
                    requiresAuthentication,
                    authenticationMethod,
                    configured,
                    blueToothType, blueToothVersion, supportOTA
                )
            )

            // Only a device's first sighting since the last deregister gets the disconnect attempt
            // and a new list entry.
            if (!bluetoothDeviceList.contains(device)) {
                GizLog.logger.i("【Ren】insert BLE device: $did")
                // Disconnect BLE device
                val bluetoothDevice = result.device
                // This asks the system whether a GATT link to this address is currently connecting
                // or connected.
                val connectionState = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT)
                if (connectionState == BluetoothProfile.STATE_CONNECTING || connectionState == BluetoothProfile.STATE_CONNECTED) {
                    GizLog.logger.i("【Ren】disconnect insert BLE device: $did, state: $connectionState")
                    try {
                        // A separate GATT client is opened with autoConnect false. Its callback
                        // disconnects once connected and closes the client on disconnect,
                        // releasing it.
                        bluetoothDevice.connectGatt(applicationContext, false, object : BluetoothGattCallback() {
                            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                                when (newState) {
                                    BluetoothProfile.STATE_CONNECTED -> {
                                        gatt.disconnect()
                                    }
                                    BluetoothProfile.STATE_DISCONNECTED -> {
                                        gatt.close()
                                    }
                                }
                            }
                        }, BluetoothDevice.TRANSPORT_LE)
                    } catch (e: Exception) {
                        GizLog.logger.e("【Ren】Failed to disconnect BLE device: $did", e)
                    }
                } else {
                    GizLog.logger.i("【Ren】BLE device already disconnected: $did, state: $connectionState")
                }
                bluetoothDeviceList.add(device)
                // Publishing a fresh copy makes the StateFlow emit, because the new list is not
                // equal to the previous value.
                mutableBluetoothDeviceListStream.value = bluetoothDeviceList.toList()
            }
        }
    }

    /**
     * The lifecycle callbacks are registered before the adapter check. Without an adapter the
     * method returns early, leaving no receiver, no filters and bluetoothAdapter unset.
     * applicationContext must be an Application or the cast throws.
     */
    override fun initialize() {
        //监听App生命周期
        (applicationContext as Application).registerActivityLifecycleCallbacks(appLifecycleCallbacks)

        val manager = applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = manager.adapter ?: return
        bluetoothManager = manager

        //Bluetooth state changed
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // API 33 (TIRAMISU) added the registerReceiver overload that takes an export flag; earlier
        // levels use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(
                broadcastReceiver,
                intentFilter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            applicationContext.registerReceiver(
                broadcastReceiver, intentFilter
            )
        }

        //Scan filters by service UUID
        scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000abf8-0000-1000-8000-00805f9b34fb")).build())
        // Each call appends to scanFilters rather than replacing its contents.
        scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000abf0-0000-1000-8000-00805f9b34fb")).build())
        scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000f8ab-0000-1000-8000-00805f9b34fb")).build())
        scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000f0ab-0000-1000-8000-00805f9b34fb")).build())
        scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000abd0-0000-1000-8000-00805f9b34fb")).build())
        scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000d0ab-0000-1000-8000-00805f9b34fb")).build())
    }

    /**
     * 检查Product Key是否匹配
     *
     * @param pk Product Key
     * @return 是否匹配
     */
    fun isMatchProductKey(pk: String): Boolean {
        // The loop scans the whole list and reports true if any configured product key equals pk
        // exactly, case included.
        var matched = false
        for (productInfo in GizSDKManager.configuration.productInfos) {
            if (productInfo.productKey == pk) {
                matched = true
            }
        }
        return matched
    }

    /**
     * The hex form is tried first, then the ASCII form padded with '0' to 32 characters; if
     * neither matches, the hex form is returned. For 16 bytes the hex string already has 32
     * characters, while the ASCII string has 16 and gets 16 zeros appended.
     */
    fun parseProductKey(fieldData: ByteArray): String {
        val pkhex = fieldData.toHexString()
        val pkascii = fieldData.toString(Charsets.US_ASCII).padEnd(32, '0')
        if (isMatchProductKey(pkhex)) {
            return pkhex
        } else if (isMatchProductKey(pkascii)) {
            return pkascii
        }
        return pkhex
    }


    /**
     * This does nothing when scanning is already on or the adapter is missing or disabled;
     * otherwise it defers to startScanLocked under the same lock.
     */
    @Synchronized
    internal fun startScan() {
        if (isScanDeviceEnabled) {
            return
        }
        // Without an adapter initialize left it unset.
        if (!::bluetoothAdapter.isInitialized || !bluetoothAdapter.isEnabled()) {
            return
        }
        startScanLocked()
    }

    /**
     * The caller must hold this object's monitor. isScanDeviceEnabled is set only after startScan
     * has been called, so missing permissions leave it false.
     */
    private fun startScanLocked() {
        //check if all permissions are granted
        val allPermissionsGranted = scanBleDevicePermissions.all { permission ->
            ContextCompat.checkSelfPermission(applicationContext, permission) == PackageManager.PERMISSION_GRANTED
        }
        if (!allPermissionsGranted) {
            GizLog.logger.w("ble permissions not granted")
            return
        }

        GizLog.logger.w("start ble scan")
        bluetoothAdapter.bluetoothLeScanner.startScan(scanFilters, scanSettings, bluetoothScanCallback)
        isScanDeviceEnabled = true
    }

    /**
     * A true flag means startScanLocked ran, so bluetoothAdapter is initialized here. With the
     * adapter off, only the flag is cleared.
     */
    @Synchronized
    internal fun stopScan() {
        if (!isScanDeviceEnabled) {
            return
        }
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.bluetoothLeScanner.stopScan(bluetoothScanCallback)
        }
        isScanDeviceEnabled = false
    }

    /**
     * Callers get a read-only view, so the list can be changed only through this object.
     */
    internal fun bluetoothDeviceListStream(): StateFlow<List<GizDevice>> {
        return mutableBluetoothDeviceListStream.asStateFlow()
    }

    /**
     * Scanning keeps running, and after the clear the next result for any device adds it to the
     * list again.
     */
    override fun deregister() {
        bluetoothDeviceList.clear()
        mutableBluetoothDeviceListStream.value = bluetoothDeviceList.toList()
    }
}
