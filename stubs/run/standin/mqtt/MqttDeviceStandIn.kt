// Stand-in for the pump's Wi-Fi module on the MQTT broker: it subscribes app2dev/<did>/#, answers a
// read with its status on dev2app/<did>/<clientId> (same sn), applies a write and reports its
// status on dev2app/<did> (same sn), and can report on its own. Frames use the project's codec.
package standin.mqtt

import android.util.Base64
import com.gizwits.smart.sdk.parser.NativeCommandParser
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import standin.device.DataPoints
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class MqttDeviceStandIn(brokerPort: Int, val did: String, val dataPoints: DataPoints) : AutoCloseable {
    private val client = MqttClient("tcp://127.0.0.1:$brokerPort", "dev$did", MemoryPersistence())
    private val worker = Executors.newSingleThreadExecutor()

    /** Every frame received, by topic. */
    val received = CopyOnWriteArrayList<Pair<String, ByteArray>>()

    init {
        client.connect(MqttConnectOptions().apply { isCleanSession = true })
        // Answered off Paho's callback thread: a publish that waits there never completes.
        client.subscribe("app2dev/$did/#", 0) { topic, message -> worker.execute { onFrame(topic, message.payload) } }
    }

    private fun onFrame(topic: String, frame: ByteArray) {
        received.add(topic to frame)
        val decoded = NativeCommandParser.decodeCommand(frame)
        if (!decoded.isSuccess) return
        val command = JsonParser.parseString(decoded.decodedCommand).asJsonObject
        if (command.get("cmd").asInt != 147) return
        val sn = command.get("sn").asInt
        val clientId = topic.substringAfterLast('/')
        if (dataPoints.apply(Base64.decode(command.get("data").asString, Base64.NO_WRAP)) != null) {
            publish("dev2app/$did/$clientId", sn, dataPoints.status(3))
        } else {
            publish("dev2app/$did", sn, dataPoints.status(4))
        }
    }

    /** Reports the current values, as the device does when they change. */
    fun report() = publish("dev2app/$did", 0, dataPoints.status(4))

    private fun publish(topic: String, sn: Int, status: ByteArray) {
        val command = JsonObject().apply {
            addProperty("cmd", 148)
            addProperty("sn", sn)
            addProperty("data", Base64.encodeToString(status, Base64.NO_WRAP))
        }
        client.publish(topic, NativeCommandParser.encodeCommand(command.toString()).encodedCommand!!, 0, false)
    }

    override fun close() {
        worker.shutdownNow()
        runCatching { client.disconnectForcibly(100, 100) }
        client.close()
    }
}
