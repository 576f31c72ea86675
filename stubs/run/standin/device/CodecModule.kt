// The module side of the project's codec frames (00 00 00 03 | length | flag | cmd | sn | payload),
// as the Wi-Fi module on the LAN and a V2 BLE module answer them: bind (6 -> 7), login (8 -> 9, 0
// only for the record's passcode), data points (147 -> 148), device info (19 -> 20) and Wi-Fi
// provisioning (1 -> 2, then 64 [0], and it registers with the cloud under the random code of what
// it received). It shares its record with the cloud stand-in.
package standin.device

import android.util.Base64
import com.gizwits.smart.sdk.parser.BaseParser
import com.gizwits.smart.sdk.parser.NativeCommandParser
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import standin.cloud.CloudStandIn
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

open class CodecModule(
    val record: CloudStandIn.Device,
    val dataPoints: DataPoints,
) {
    /** When cleared, provisioning never registers the device with the cloud. */
    @Volatile
    var registers = true

    /** The passcode of each login. */
    val logins = CopyOnWriteArrayList<String>()

    /**
     * Sends the frames that answer [frame], in order; none for what it does not know. What follows
     * them (the registration) runs through [delivered], once they have reached the app.
     */
    fun answer(frame: ByteArray, send: (ByteArray) -> Unit, delivered: (() -> Unit) -> Unit = { it() }) {
        val command = decode(frame) ?: return
        val sn = command.get("sn").asInt
        when (command.get("cmd").asInt) {
            6 -> send(frame(JsonObject().apply {
                addProperty("cmd", 7); addProperty("sn", sn); addProperty("passcode", record.passcode)
            }))
            8 -> {
                val passcode = command.get("passcode").asString
                logins.add(passcode)
                send(frame(JsonObject().apply {
                    addProperty("cmd", 9); addProperty("sn", sn); addProperty("loginResult", if (passcode == record.passcode) 0 else 1)
                }))
            }
            147 -> {
                val read = dataPoints.apply(Base64.decode(command.get("data").asString, Base64.NO_WRAP))
                send(statusFrame(sn, if (read != null) 3 else 4))
            }
            19 -> send(frame(JsonObject().apply {
                addProperty("cmd", 20); addProperty("sn", sn)
                addProperty("wifiHardVersion", record.moduleHardVersion)
                addProperty("wifiSoftVersion", record.moduleSoftVersion)
                addProperty("mcuHardVersion", record.mcuHardVersion)
                addProperty("mcuSoftVersion", record.mcuSoftVersion)
                addProperty("wifiFirmwareID", "standin")
                addProperty("wifiFirmwareVersion", record.moduleSoftVersion)
            }))
            1 -> {
                send(frame(JsonObject().apply { addProperty("cmd", 2); addProperty("sn", sn) }))
                // The router's answer: no sn, first content byte 0 (connected).
                send(byteArrayOf(0, 0, 0, 3, 4, 0, 0, 64, 0))
                if (registers) {
                    val code = randomCode(command.get("ssid").asString, command.get("password").asString, sn)
                    delivered { record.randomCode = code }
                }
            }
        }
    }

    /** Its values (cmd 148): action 3 answers a read, 4 reports. */
    protected fun statusFrame(sn: Int, action: Int) = frame(JsonObject().apply {
        addProperty("cmd", 148)
        addProperty("sn", sn)
        addProperty("data", Base64.encodeToString(dataPoints.status(action), Base64.NO_WRAP))
    })

    /** The code the app polls the cloud with: md5(AES(md5(ssid + password + sn as 8 hex), productKey)). */
    private fun randomCode(ssid: String, password: String, sn: Int): String {
        val md5 = MessageDigest.getInstance("MD5")
        val key = md5.digest((ssid + password + String.format("%08x", sn)).toByteArray())
        val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")) }
        return md5.digest(cipher.doFinal(record.productKey.toByteArray())).joinToString("") { "%02x".format(it) }
    }

    protected fun decode(frame: ByteArray): JsonObject? {
        if (!BaseParser().parse(frame).isMatchHeader) return null
        val decoded = NativeCommandParser.decodeCommand(frame)
        return if (decoded.isSuccess) JsonParser.parseString(decoded.decodedCommand).asJsonObject else null
    }

    protected fun frame(command: JsonObject) = NativeCommandParser.encodeCommand(command.toString()).encodedCommand!!
}
