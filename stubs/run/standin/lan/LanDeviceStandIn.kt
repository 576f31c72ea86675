// Stand-in for the pump's Wi-Fi module on the LAN: UDP 127.0.0.1:12414 answers discovery (cmd 3 ->
// cmd 4) and can report itself to the app's port 2415 (cmd 5); TCP 127.0.0.1:12416 answers as
// CodecModule does. It codes every frame with the project's codec; one frame per write, with a
// pause between frames.
package standin.lan

import com.gizwits.smart.sdk.parser.BaseParser
import com.google.gson.JsonObject
import standin.cloud.CloudStandIn
import standin.device.CodecModule
import standin.device.DataPoints
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class LanDeviceStandIn(
    record: CloudStandIn.Device,
    dataPoints: DataPoints,
) : CodecModule(record, dataPoints), AutoCloseable {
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

    /** Every command code received over UDP and TCP, in order. */
    val received = CopyOnWriteArrayList<Int>()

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
                if (silent) continue
                answer(buffer.copyOf(size), { send(output, it) })
            }
        } catch (e: Exception) {
            // The app went away.
        } finally {
            clients.remove(socket)
            closedConnections++
            runCatching { socket.close() }
        }
    }

    @Synchronized
    private fun send(output: OutputStream, frame: ByteArray) {
        output.write(frame)
        output.flush()
        Thread.sleep(50)
    }

    /** Frees the fixed ports: a socket closed while a thread waits on it is released when it wakes. */
    override fun close() {
        udp.close()
        tcp.close()
        clients.forEach { runCatching { it.close() } }
        udpThread.join(2000)
        tcpThread.join(2000)
    }
}
