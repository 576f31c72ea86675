// Starts and stops the MQTT broker, Debian's mosquitto (the real one), on 127.0.0.1 with the
// settings in stubs/run/mosquitto.conf.
package standin.mqtt

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

class Broker(val port: Int = freePort()) : AutoCloseable {
    private val process: Process

    init {
        val settings = Broker::class.java.getResource("/mosquitto.conf")!!.readText()
        val config = File.createTempFile("mosquitto", ".conf").apply {
            writeText("$settings\nlistener $port 127.0.0.1\n")
            deleteOnExit()
        }
        val log = File.createTempFile("mosquitto", ".log").apply { deleteOnExit() }
        process = ProcessBuilder("mosquitto", "-c", config.path).redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 5000
        while (!accepts()) {
            check(process.isAlive && System.currentTimeMillis() < end) { "mosquitto did not start: ${log.readText()}" }
            Thread.sleep(50)
        }
    }

    private fun accepts() = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
        true
    } catch (e: Exception) {
        false
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        fun freePort(): Int = ServerSocket(0).use { it.localPort }
    }
}
