// Stand-in for the pump's Wi-Fi module on the LAN: UDP 127.0.0.1:12414 answers discovery (cmd 3 ->
// cmd 4) and can report itself to the app's port 2415 (cmd 5); TCP 127.0.0.1:12416 answers bind
// (6 -> 7), login (8 -> 9, 0 only for its own passcode), data points (147 -> 148), device info
// (19 -> 20) and Wi-Fi provisioning (1 -> 2, then 64 [0], then it registers with the cloud under
// the random code of what it received). It shares its record with the cloud stand-in and codes
// every frame with the project's codec; one frame per write, with a pause between frames.
package standin.lan

import android.util.Base64
import com.gizwits.smart.sdk.parser.BaseParser
import com.gizwits.smart.sdk.parser.NativeCommandParser
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import standin.cloud.CloudStandIn
import standin.device.DataPoints
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

class LanDeviceStandIn(
    val record: CloudStandIn.Device,
    val dataPoints: DataPoints,
) : AutoCloseable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val udp = DatagramSocket(InetSocketAddress(loopback, 12414))
    private val tcp = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(loopback, 12416))
    }
    private val clients = CopyOnWriteArrayList<Socket>()

    /** When set, nothing is answered: neither discovery nor requests. */
    @Volatile
    var silent = false

    /** When cleared, provisioning never registers the device with the cloud. */
    @Volatile
    var registers = true

    /** Every command code received over UDP and TCP, in order. */
    val received = CopyOnWriteArrayList<Int>()

    /** The passcode of each login. */
    val logins = CopyOnWriteArrayList<String>()

    @Volatile
    var closedConnections = 0
        private set

    private val udpThread = thread(isDaemon = true, name = "lan-standin-udp") {
        val buffer = ByteArray(1024)
        while (!udp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { udp.receive(packet) }.onFailure { return@thread }
            val command = decode(buffer.copyOf(packet.length)) ?: continue
            received.add(command.get("cmd").asInt)
            if (command.get("cmd").asInt == 3 && !silent) {
                val reply = discovery(4)
                udp.send(DatagramPacket(reply, reply.size, packet.address, packet.port))
            }
        }
    }

    private val tcpThread = thread(isDaemon = true, name = "lan-standin-tcp") {
        while (!tcp.isClosed) {
            val socket = runCatching { tcp.accept() }.getOrElse { return@thread }
            clients.add(socket)
            thread(isDaemon = true, name = "lan-standin-client") { serve(socket) }
        }
    }

    /** Reports itself to the app's report port (cmd 5). */
    fun pushReport() {
        val report = discovery(5)
        udp.send(DatagramPacket(report, report.size, loopback, 2415))
    }

    /** Sends its values to every connected app (cmd 148, sn 0). */
    fun report() = clients.forEach { runCatching { send(it.getOutputStream(), statusFrame(0, 4)) } }

    private fun discovery(cmd: Int) = frame(JsonObject().apply {
        addProperty("cmd", cmd)
        addProperty("sn", 0)
        addProperty("did", record.did)
        addProperty("productKey", record.productKey)
        addProperty("mac", record.mac)
    })

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        val buffer = ByteArray(1024)
        try {
            while (true) {
                val size = input.read(buffer)
                if (size <= 0) break
                received.add(BaseParser().parse(buffer.copyOf(size)).cmd)
                val command = decode(buffer.copyOf(size)) ?: continue
                if (silent) continue
                val cmd = command.get("cmd").asInt
                val sn = command.get("sn").asInt
                when (cmd) {
                    6 -> send(output, frame(JsonObject().apply {
                        addProperty("cmd", 7); addProperty("sn", sn); addProperty("passcode", record.passcode)
                    }))
                    8 -> {
                        val passcode = command.get("passcode").asString
                        logins.add(passcode)
                        send(output, frame(JsonObject().apply {
                            addProperty("cmd", 9); addProperty("sn", sn); addProperty("loginResult", if (passcode == record.passcode) 0 else 1)
                        }))
                    }
                    147 -> {
                        val read = dataPoints.apply(Base64.decode(command.get("data").asString, Base64.NO_WRAP))
                        send(output, statusFrame(sn, if (read != null) 3 else 4))
                    }
                    19 -> send(output, frame(JsonObject().apply {
                        addProperty("cmd", 20); addProperty("sn", sn)
                        addProperty("wifiHardVersion", record.moduleHardVersion)
                        addProperty("wifiSoftVersion", record.moduleSoftVersion)
                        addProperty("mcuHardVersion", record.mcuHardVersion)
                        addProperty("mcuSoftVersion", record.mcuSoftVersion)
                        addProperty("wifiFirmwareID", "standin")
                        addProperty("wifiFirmwareVersion", record.moduleSoftVersion)
                    }))
                    1 -> {
                        send(output, frame(JsonObject().apply { addProperty("cmd", 2); addProperty("sn", sn) }))
                        // The router's answer: no sn, first content byte 0 (connected).
                        send(output, byteArrayOf(0, 0, 0, 3, 4, 0, 0, 64, 0))
                        if (registers) {
                            record.randomCode = randomCode(command.get("ssid").asString, command.get("password").asString, sn)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The app went away.
        } finally {
            clients.remove(socket)
            closedConnections++
            runCatching { socket.close() }
        }
    }

    private fun statusFrame(sn: Int, action: Int) = frame(JsonObject().apply {
        addProperty("cmd", 148)
        addProperty("sn", sn)
        addProperty("data", Base64.encodeToString(dataPoints.status(action), Base64.NO_WRAP))
    })

    @Synchronized
    private fun send(output: OutputStream, frame: ByteArray) {
        output.write(frame)
        output.flush()
        Thread.sleep(50)
    }

    /** The code the app polls the cloud with: md5(AES(md5(ssid + password + sn as 8 hex), productKey)). */
    private fun randomCode(ssid: String, password: String, sn: Int): String {
        val md5 = MessageDigest.getInstance("MD5")
        val key = md5.digest((ssid + password + String.format("%08x", sn)).toByteArray())
        val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")) }
        return md5.digest(cipher.doFinal(record.productKey.toByteArray())).joinToString("") { "%02x".format(it) }
    }

    private fun decode(frame: ByteArray): JsonObject? {
        if (!BaseParser().parse(frame).isMatchHeader) return null
        val decoded = NativeCommandParser.decodeCommand(frame)
        return if (decoded.isSuccess) JsonParser.parseString(decoded.decodedCommand).asJsonObject else null
    }

    private fun frame(command: JsonObject) = NativeCommandParser.encodeCommand(command.toString()).encodedCommand!!

    /** Frees the fixed ports: a socket closed while a thread waits on it is released when it wakes. */
    override fun close() {
        udp.close()
        tcp.close()
        clients.forEach { runCatching { it.close() } }
        udpThread.join(2000)
        tcpThread.join(2000)
    }
}
