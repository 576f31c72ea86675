/*
 * Finds devices on the local Wi-Fi network over UDP and publishes them as a state flow. The first
 * request for the stream binds a socket on a fixed report port and a broadcast socket, then
 * launches coroutines in factoryScope that receive on both and broadcast a discovery request every
 * two seconds. Each datagram is filtered by size and header and decoded by GizCommandParser. A
 * discovery reply registers the device with GizDeviceManager, attaches a GizLanBaseDeviceHandler
 * holding the sender address and time, and adds the device to lanDeviceList. Every change to that
 * list happens under its lock and republishes a copy to the stream.
 */
package com.gizwits.smart.sdk.lan

import android.content.Context
import android.net.wifi.WifiManager
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceManager
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizLanModuleProfile
import com.gizwits.smart.sdk.core.module.GizBaseHandler
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstant
import com.gizwits.smart.sdk.core.module.model.DeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.DiscoveryDeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.DiscoveryDeviceResponseCommand
import com.gizwits.smart.sdk.parser.GizCommandParser
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One process-wide instance, so every caller of lanDeviceListStream shares the same device list
 * and discovery loops.
 */
internal object GizLanModuleFactory : GizBaseHandler() {

    /**
     * Bound by the listening socket; if another socket already holds it, discovery does not start
     * and is tried again on the next stream request.
     */
    private const val DEVICE_DEFAULT_REPORT_PORT = 2415

    /**
     * Destination port of each broadcast discovery request.
     */
    private const val DEFAULT_BROADCAST_PORT = 12414

    /**
     * Shorter datagrams are dropped before the header check, which itself reads four bytes.
     */
    private const val MIN_DATAGRAM_PACKET_SIZE = 8

    /**
     * Pause between broadcasts, so devices that keep answering are refreshed about every two
     * seconds.
     */
    private const val DISCOVERY_DEVICE_CYCLE_IN_MILLIS = 2000L

    /**
     * Backing list, read and written only under its own lock; the stream receives copies of it.
     */
    private val lanDeviceList = mutableListOf<GizDevice>()

    /**
     * Starts empty and gets a new value only when a device is first added or the list is cleared.
     */
    private val lanDeviceListStream = MutableStateFlow<List<GizDevice>>(emptyList())

    private lateinit var wifiManager: WifiManager

    override fun initialize() {
        // Until this runs, the broadcast address falls back to 255.255.255.255.
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    /**
     * Set only by lanDeviceListStream from the start result; deregister does not reset it.
     */
    private var isStartDiscoverDevice = false

    /**
     * 启动发现设备服务
     */
    private fun startDiscoverDeviceService(): Boolean {
        // 监听设备回报的信息
        val monitorSocket = try {
            // If this fails, for example because the port is already bound, the method returns
            // false before any coroutine is launched.
            DatagramSocket(DEVICE_DEFAULT_REPORT_PORT)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        // The blocking receive runs on an IO thread; isActive is only checked between packets.
        factoryScope.launch(Dispatchers.IO) {
            // The buffer is reused, so copyOf(packet.length) hands on only the bytes of the
            // current datagram.
            val buffer = ByteArray(1024)
            val packet = DatagramPacket(buffer, buffer.size)
            while (isActive) {
                try {
                    monitorSocket.receive(packet)
                    onHandleDeviceDatagramPacket(
                        packet.address.hostName,
                        packet.port,
                        buffer.copyOf(packet.length)
                    )
                } catch (e: CancellationException) {
                    // Rethrown so cancellation still ends the loop instead of being logged and
                    // ignored.
                    throw e
                } catch (e: Exception) {
                    // Any other failure is logged and the loop keeps receiving.
                    e.printStackTrace()
                }
            }
        }
        // 发送数据包和监听数据包
        val socket = DatagramSocket().apply { broadcast = true }
        // One child reads datagrams sent back to this socket's own port, the other sends
        // broadcasts from it.
        factoryScope.launch(Dispatchers.IO) {
            // 监听设备回报的信息
            launch(Dispatchers.IO) {
                val buffer = ByteArray(1024)
                val packet = DatagramPacket(buffer, buffer.size)
                while (isActive) {
                    try {
                        socket.receive(packet)
                        onHandleDeviceDatagramPacket(
                            packet.address.hostName,
                            packet.port,
                            buffer.copyOf(packet.length)
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // 定时发送包
            launch(Dispatchers.IO) {
                while (isActive) {
                    // Encoded again each cycle; if encoding fails, that cycle sends nothing and
                    // the loop goes on.
                    GizCommandParser.encodeRequestCommand(DiscoveryDeviceRequestCommand).apply {
                        if (isSuccess) {
                            val requestBytes = getOrThrow()
                            try {
                                // The broadcast address is recomputed per send, so a network
                                // change is picked up on the next cycle.
                                socket.send(
                                    DatagramPacket(
                                        requestBytes,
                                        requestBytes.size,
                                        getLocalBroadcastAddress(),
                                        DEFAULT_BROADCAST_PORT
                                    )
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // Also the point where cancellation stops this loop.
                    delay(DISCOVERY_DEVICE_CYCLE_IN_MILLIS)
                }
            }
        }
        // True means the listening socket bound and the loops were launched; later send or receive
        // errors do not change it.
        return true
    }

    private fun onHandleDeviceDatagramPacket(
        address: String,
        port: Int,
        buffer: ByteArray
    ) {
        // Also guarantees the four header bytes read below exist.
        if (buffer.size < MIN_DATAGRAM_PACKET_SIZE) return
        // Only datagrams that start with the bytes 0, 0, 0, 3 are decoded; all others are ignored.
        if (buffer[0] == 0.toByte() && buffer[1] == 0.toByte()
            && buffer[2] == 0.toByte() && buffer[3] == 3.toByte()
        ) {
            // Decoded here only to read the command code; the chosen handler decodes the same
            // bytes again as its own type.
            GizCommandParser.decodeResponseCommand<DeviceResponseCommand>(
                buffer,
                DeviceResponseCommand::class.java
            ).apply {
                if (isSuccess) {
                    // Other codes and decode failures are ignored.
                    when (getOrThrow().commandCode) {
                        // Discovery replies carry the discovery command code plus one; they and
                        // state reports go to the same handler.
                        DeviceCommandConstant.DISCOVERY_DEVICE.commandCode + 1,
                        DeviceCommandConstant.DISCOVERY_DEVICE_STATE.commandCode -> {
                            onHandleDiscoveryDeviceDatagramPacket(address, buffer)
                        }

                        DeviceCommandConstant.CONFIGURE_NETWORK_STATE.commandCode -> {
                            onHandleConfigureNetworkStateDatagramPacket(address, buffer)
                        }
                    }
                }
            }
        }
    }

    /**
     * The device is keyed by product key and lower-cased MAC, so one MAC sent in upper or lower
     * case maps to a single registration.
     */
    private fun onHandleDiscoveryDeviceDatagramPacket(
        address: String,
        buffers: ByteArray
    ) {
        GizCommandParser.decodeResponseCommand<DiscoveryDeviceResponseCommand>(
            buffers,
            DiscoveryDeviceResponseCommand::class.java
        ).apply {
            if (isSuccess) {
                val response = getOrThrow()
                // A null result skips all steps below; otherwise the device ID is rewritten on
                // every reply.
                GizDeviceManager.registerDevice(
                    response.productKey,
                    response.mac.lowercase(),
                    true
                )?.apply {
                    // 更新设备ID
                    set(DeviceAttribute.DeviceId, response.deviceId)
                    // 校验局域网能力
                    if (get(DeviceAttribute.LanCapacity) == null) {
                        // Double-checked so two receive loops handling replies at once attach only
                        // one handler; locking the shared LanCapacity key serialises this step for
                        // all devices.
                        synchronized(DeviceAttribute.LanCapacity) {
                            if (get(DeviceAttribute.LanCapacity) == null) {
                                set(
                                    DeviceAttribute.LanCapacity,
                                    GizLanBaseDeviceHandler(
                                        this
                                    )
                                )
                            }
                        }
                    }
                    (get(DeviceAttribute.LanCapacity) as GizLanBaseDeviceHandler).onUpdateModuleProfile(
                        GizLanModuleProfile(address, Date())
                    )
                    // 更新可供外部消费的设备列表; both receive loops and deregister change it.
                    synchronized(lanDeviceList) {
                        // A device already listed is not added again, so repeated replies emit
                        // nothing new on the stream.
                        if (!lanDeviceList.contains(this)) {
                            lanDeviceList.add(this)
                            // Publishing a copy keeps later edits to the backing list from
                            // reaching collectors.
                            lanDeviceListStream.value = lanDeviceList.toList()
                        }
                    }
                }
            }
        }
    }

    private fun onHandleConfigureNetworkStateDatagramPacket(address: String, buffers: ByteArray) {
    }

    /**
     * 获取本地广播地址
     */
    private fun getLocalBroadcastAddress(): InetAddress = runCatching {
        // Without DHCP info the limited broadcast address is used.
        if (wifiManager.dhcpInfo == null) {
            return@runCatching InetAddress.getByName("255.255.255.255")
        }
        val ipAddress = (wifiManager.dhcpInfo.ipAddress and wifiManager.dhcpInfo.netmask) or
            wifiManager.dhcpInfo.netmask.inv()
        val quads = ByteArray(4)
        // The first octet sits in the lowest byte of the int, so k = 0 takes bits 0 to 7 into
        // quads[0].
        for (k in 0..3) {
            quads[k] = (ipAddress ushr k * 8 and 0xFF).toByte()
        }
        return@runCatching InetAddress.getByAddress(quads)
    }.getOrElse {
        InetAddress.getByName("255.255.255.255")
    }

    /**
     * 局域网设备列表，支持响应式监听
     */
    internal fun lanDeviceListStream(): Flow<List<GizDevice>> {
        // Discovery starts on the first request for the stream; later calls reuse it, and a
        // start that failed (report port taken) is tried again on the next request.
        if (!isStartDiscoverDevice) {
            isStartDiscoverDevice = startDiscoverDeviceService()
        }
        // Read-only view, so callers cannot emit; a new collector receives the current list at
        // once.
        return lanDeviceListStream.asStateFlow()
    }

    /**
     * Clears under the same lock as additions but leaves the loops running, so devices that reply
     * again are re-added.
     */
    override fun deregister() {
        synchronized(lanDeviceList) {
            lanDeviceList.clear()
            lanDeviceListStream.value = lanDeviceList.toList()
        }
    }
}
