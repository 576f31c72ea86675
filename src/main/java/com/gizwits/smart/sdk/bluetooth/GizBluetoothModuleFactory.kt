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
    private var restartScanJob: Job? = null

    private lateinit var bluetoothAdapter: BluetoothAdapter
    private lateinit var bluetoothManager: BluetoothManager
    /**
     * From API 31 scanning needs the Bluetooth permissions; earlier versions need location access
     * instead.
     */
    private val scanBleDevicePermissions: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    private var scanFilters: ArrayList<ScanFilter> = ArrayList()
    private var scanSettings: ScanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
    private var isScanDeviceEnabled: Boolean = false
    private val bluetoothDeviceList: MutableList<GizDevice> = ArrayList()
    private val mutableBluetoothDeviceListStream: MutableStateFlow<List<GizDevice>> = MutableStateFlow(emptyList())
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                //Bluetooth state changed
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    val previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0)
                    // Fires only on the TURNING_ON to ON transition. The lock is the same monitor
                    // used by startScan and stopScan.
                    if (state == BluetoothAdapter.STATE_ON && previousState == BluetoothAdapter.STATE_TURNING_ON) {
                        synchronized(GizBluetoothModuleFactory) {
                            // The flag stays set when Bluetooth goes off while scanning, because
                            // stopScan is never called then. Scanning therefore resumes once the
                            // adapter is back on.
                            if (isScanDeviceEnabled) {
                                _startScan()//Turn on bluetooth and auto restart scan
                            }
                        }
                    }
                }
            }
        }
    }
    private val bluetoothScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val scanRecord = result.scanRecord?.bytes ?: return

            var _scanRecord = scanRecord.copyOf()

            var pk: String? = null
            var did: String? = null
            var btv: BlueToothVersion = BlueToothVersion.BLE42
            var btt: BlueToothType = BlueToothType.GATT
            var pver: GizProtocolVersionEnum = GizProtocolVersionEnum.V2
            var ef1: Boolean = true
            var pmv: Boolean = false
            var ame: AuthenticationMethodEnum = AuthenticationMethodEnum.ONE_PRODUCT_KEY
            var ef4: Boolean = true
            try {
                // Walks the advertising payload as length-prefixed structures: one length byte,
                // then a type byte and length-1 data bytes. Fields found in later structures
                // overwrite earlier ones, and the product key and the did may come from different
                // structures.
                while (_scanRecord.isNotEmpty()) {
                    val len = _scanRecord[0].toInt() and 0xFF
                    // Stops once a structure would run past the end of the payload, or only a lone
                    // byte is left.
                    if (len > _scanRecord.size - 1 || _scanRecord.size == 1) {
                        break
                    }
                    // Only manufacturer specific data (type 0xFF) is parsed
                    if (_scanRecord[1].toInt() and 0xFF != 0xFF) {
                        _scanRecord = _scanRecord.copyOfRange(len + 1, _scanRecord.size)
                        continue
                    }
                    // Takes the data after the type byte, so it holds length-1 bytes. For example,
                    // a length byte of 0x0F gives 14 bytes.
                    val scanData = _scanRecord.copyOfRange(2, len + 1)
                    if (scanData.size < 2) {
                        break
                    }

                    // Records starting with bytes 0x3D 0x00 use a fixed layout: a version byte, a
                    // flag byte, a 4-byte short product key, then a 6-byte did. That needs at
                    // least 14 data bytes, and a shorter record throws and drops the result.
                    if ((scanData[0].toInt() and 0xFF) shl 8 or (scanData[1].toInt() and 0xFF) == 0x3D00) {
                        val verb: Int = scanData[2].toInt() and 0xFF
                        // The low nibble is the protocol version and the high nibble the Bluetooth
                        // type. For example, 0x12 gives version 2 and type 1.
                        pver = GizProtocolVersionEnum.fromInt(verb and 0b00001111)
                        btt = BlueToothType.fromInt(verb and 0b11110000 shr 4)

                        val verc: Int = scanData[3].toInt() and 0xFF
                        // Bits 0-2 give btv, bit 3 pmv, bit 4 ef4, bit 5 ame and bit 6 ef1. For
                        // example, 0x5A gives btv 2, pmv and ef4 and ef1 true, and ame 0.
                        btv = BlueToothVersion.fromInt(verc and 0b00000111)
                        ef1 = verc and 0b01000000 shr 6 != 0
                        ef4 = verc and 0b00010000 shr 4 != 0
                        ame = AuthenticationMethodEnum.fromInt(verc and 0b00100000 shr 5)
                        pmv = verc and 0b00001000 shr 3 != 0

                        val shortPK = scanData.copyOfRange(4, 8).toHexString()
                        val productInfo = GizSDKManager.configuration.getProductWithShotProductKey(shortPK)
                        // An unknown short key leaves pk null, so the result is dropped below.
                        pk = productInfo?.productKey
                        did = scanData.copyOfRange(8, 14).toHexString()
                    } else {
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
                                pk = parseProductKey(scanData.copyOfRange(1, first + 1))
                                //The next byte is the number of flag bytes that follow
                                val second = scanData[first + 1].toInt() and 0xFF
                                if (second == 1) { //其他标识字节数 = 1
                                    //Each bit marks a flag
                                    val flagData = scanData.copyOfRange(first + 2, first + 2 + second)
                                    val flag = flagData.toHexString().toInt(16)
                                    // Here the flag bits are inverted compared with the 0x3D00
                                    // layout: a clear bit sets the flag. For example, 0x02 gives
                                    // ef1 true and ef4 false.
                                    ef1 = flag and 1 == 0
                                    ef4 = (flag shr 1) and 1 == 0
                                }
                            }
                        }
                    }
                    _scanRecord = _scanRecord.copyOfRange(len + 1, _scanRecord.size)
                }
            } catch (e: Exception) {
                // Any parsing error discards the whole scan result rather than using partial
                // fields.
                return
            }

            // Both a product key and a did are needed before a device is registered.
            if (pk == null || did == null) {
                return
            }

            //注册设备
            val device = GizDeviceManager.registerDevice(pk, did, true) ?: return

            // Double-checked under a lock on BleCapacity so that concurrent scan callbacks attach
            // only one handler per device.
            if (device[DeviceAttribute.BleCapacity] == null) {
                synchronized(DeviceAttribute.BleCapacity) {
                    if (device[DeviceAttribute.BleCapacity] == null) {
                        device.set(DeviceAttribute.BleCapacity, GizBleDeviceHandler(device))
                    }
                }
            }
            val bleDeviceHandler: GizBleDeviceHandler =
                device[DeviceAttribute.BleCapacity] as GizBleDeviceHandler

            bleDeviceHandler.onUpdateModuleProfile(
                GizBleModuleProfile(
                    applicationContext,
                    result,
                    pver,
                    ef4,
                    ame,
                    ef1,
                    btt, btv, pmv
                )
            )

            // Only a device seen for the first time since the list was last cleared is checked and
            // added.
            if (!bluetoothDeviceList.contains(device)) {
                GizLog.logger.i("【Ren】insert BLE device: $did")
                // Disconnect BLE device
                val bluetoothDevice = result.device
                // If the system already holds a GATT link to a newly listed device, a connection
                // is opened only to disconnect it, and closed once it reports disconnected.
                val connectionState = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT)
                if (connectionState == BluetoothProfile.STATE_CONNECTING || connectionState == BluetoothProfile.STATE_CONNECTED) {
                    GizLog.logger.i("【Ren】disconnect insert BLE device: $did, state: $connectionState")
                    try {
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
                // A copy is published so collectors never see later changes to the backing list.
                mutableBluetoothDeviceListStream.value = bluetoothDeviceList.toList()
            }
        }
    }

    override fun initialize() {
        //监听App生命周期
        (applicationContext as Application).registerActivityLifecycleCallbacks(appLifecycleCallbacks)

        val _bluetoothManager: BluetoothManager =
            applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // With no adapter this returns early, leaving bluetoothAdapter and bluetoothManager unset
        // and registering neither the receiver nor the scan filters.
        val _bluetoothAdapter: BluetoothAdapter = _bluetoothManager.adapter ?: return
        bluetoothAdapter = _bluetoothAdapter
        bluetoothManager = _bluetoothManager

        //Bluetooth state changed
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // From API 33 an export flag is passed when registering the receiver.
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
        val scanFilter: ScanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString("0000abf8-0000-1000-8000-00805f9b34fb"))
            .build()
        scanFilters.add(scanFilter)

        val scanFilter2: ScanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString("0000abf0-0000-1000-8000-00805f9b34fb"))
            .build()
        scanFilters.add(scanFilter2)

        val scanFilter3: ScanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString("0000f8ab-0000-1000-8000-00805f9b34fb"))
            .build()
        scanFilters.add(scanFilter3)

        val scanFilter4: ScanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString("0000f0ab-0000-1000-8000-00805f9b34fb"))
            .build()
        scanFilters.add(scanFilter4)

        val scanFilter5: ScanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString("0000abd0-0000-1000-8000-00805f9b34fb"))
            .build()
        scanFilters.add(scanFilter5)

        val scanFilter6: ScanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString("0000d0ab-0000-1000-8000-00805f9b34fb"))
            .build()
        scanFilters.add(scanFilter6)
    }

    /**
     * 检查Product Key是否匹配
     *
     * @param pk Product Key
     * @return 是否匹配
     */
    fun isMatchProductKey(pk: String): Boolean {
        var promatch = false
        for (productInfo in GizSDKManager.configuration.productInfos) {
            if (productInfo.productKey == pk) {
                promatch = true
            }
        }
        return promatch
    }

    /**
     * Tries the hex form first, then the ASCII text padded with '0' to 32 characters, and falls
     * back to hex if neither is a configured product key. For example, 16 bytes give 32 hex
     * characters.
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
     * Does nothing if scanning is already on or the adapter is disabled.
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
        _startScan()
    }

    /**
     * Callers must hold the object's lock. If any permission is missing, the scan is not started
     * and the flag stays false.
     */
    private fun _startScan() {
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

    @Synchronized
    internal fun stopScan() {
        if (!isScanDeviceEnabled) {
            return
        }
        // When the adapter is off the scanner is not called, but the flag is still cleared.
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.bluetoothLeScanner.stopScan(bluetoothScanCallback)
        }
        isScanDeviceEnabled = false
    }

    internal fun bluetoothDeviceListStream(): StateFlow<List<GizDevice>> {
        return mutableBluetoothDeviceListStream.asStateFlow()
    }

    /**
     * Empties the list and publishes an empty snapshot, so the next scan result re-adds a device
     * and repeats the connection check.
     */
    override fun deregister() {
        bluetoothDeviceList.clear()
        mutableBluetoothDeviceListStream.value = bluetoothDeviceList.toList()
    }
}
