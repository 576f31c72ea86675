// Stand-in for the cloud: the IoT SDK's HTTP API (users, tokens, devices and bindings, product data
// point configs, device registration, versions and firmware, BLE keys, provisioning codes), the
// pump's control/status URLs and the error-reporting (Sentry envelope) receiver. HTTPS on
// 127.0.0.1 with a certificate made at start on this machine; state in memory, seedable and
// readable in-process; every answer is computed from the request and that state.
package standin.cloud

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.gizwits.smart.sdk.parser.BaseParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class CloudStandIn(
    val appId: String,
    val appSecret: String,
    port: Int = 0,
) : AutoCloseable {

    class Product(val productKey: String, val productSecret: String, val dataPointConfig: String)

    class Device(
        val productKey: String,
        val mac: String,
        val did: String,
        var passcode: String = "123456",
        var sno: String = "",
        var online: Boolean = true,
        var mcuHardVersion: String = "01",
        var mcuSoftVersion: String = "01",
        var moduleHardVersion: String = "01",
        var moduleSoftVersion: String = "01",
        var randomCode: String? = null,
        var bleKey: String = "",
    )

    class Binding(var alias: String, var remark: String)

    class Firmware(val productKey: String, val firmwareType: Int, val softVersion: String, val bytes: ByteArray)

    class PumpState(var power: Boolean = false, var poweredOnAt: Long = 0L, var workSeconds: Long = 0L)

    /** One envelope item: its header and its payload. */
    class ReportItem(val header: JsonObject, val payload: ByteArray)

    val products = ConcurrentHashMap<String, Product>()
    private val users = ConcurrentHashMap<String, Pair<String, String>>()
    private val anonymousUsers = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    val devices = CopyOnWriteArrayList<Device>()
    val bindings = ConcurrentHashMap<String, MutableMap<String, Binding>>()
    val firmwares = CopyOnWriteArrayList<Firmware>()
    val pumps = ConcurrentHashMap<String, PumpState>()
    val reports = CopyOnWriteArrayList<ReportItem>()
    val btResetRequests = CopyOnWriteArrayList<String>()

    /** The MQTT broker the device list points at. */
    @Volatile
    var mqttPort: Int = 1883

    /** Called with (uid, did, isBind) when a binding is made or dropped. */
    @Volatile
    var onBindingChanged: (String, String, Boolean) -> Unit = { _, _, _ -> }

    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port
    val openApiInfo: String get() = "127.0.0.1:$port"
    val baseUrl: String get() = "https://$openApiInfo/"
    val sentryProject = "1"
    val sentryDsn: String get() = "https://feedbackkey@127.0.0.1:$port/$sentryProject"

    init {
        server.httpsConfigurator = HttpsConfigurator(tls.sslContext)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, error(500, e.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() {
        runCatching { brokerClient?.disconnect() }
        server.stop(0)
    }

    // ---------------------------------------------------------------- seeding and reading

    fun addProduct(productKey: String, productSecret: String, dataPointConfig: String) {
        products[productKey] = Product(productKey, productSecret, dataPointConfig)
    }

    /** The device of [productKey] with [mac] (any case), registered with a new did when unknown. */
    fun device(productKey: String, mac: String): Device =
        synchronized(devices) {
            findDevice(productKey, mac) ?: Device(productKey, mac, newDid()).also { devices.add(it) }
        }

    fun findDevice(productKey: String, mac: String): Device? =
        devices.firstOrNull { it.productKey == productKey && it.mac.equals(mac, ignoreCase = true) }

    fun deviceByDid(did: String): Device? = devices.firstOrNull { it.did == did }

    fun userId(username: String): String? = users[username]?.second

    fun bindingsOf(uid: String): Map<String, Binding> = bindings[uid] ?: emptyMap()

    fun isTokenValid(token: String): Boolean = tokens.containsKey(token)

    /** Binds [did] to [uid] as the app's bind call would. */
    fun bind(uid: String, did: String, alias: String = "", remark: String = "") {
        bindings.getOrPut(uid) { ConcurrentHashMap() }[did] = Binding(alias, remark)
        onBindingChanged(uid, did, true)
    }

    // ---------------------------------------------------------------- service frames over MQTT

    private var brokerClient: MqttClient? = null
    private val clientUsers = ConcurrentHashMap<String, String>()

    /** Each client's subscriptions as (client id, topic), as the broker's log tells. */
    val subscriptions: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()

    /**
     * Joins the broker on [port] (which the device list then names) and reads its log, to tie the
     * app's client ids to users; bind and unbind are then announced to the user's clients.
     */
    fun connectBroker(port: Int) {
        mqttPort = port
        runCatching { brokerClient?.disconnect() }
        brokerClient = MqttClient("tcp://127.0.0.1:$port", "cloud-standin", MemoryPersistence()).apply {
            connect(MqttConnectOptions().apply { isCleanSession = true })
            subscribe("\$SYS/broker/log/N") { _, message ->
                Regex("as (\\S+) \\(.*u'([^']*)'").find(String(message.payload))?.let { clientUsers[it.groupValues[1]] = it.groupValues[2] }
            }
            subscribe("\$SYS/broker/log/M/#") { topic, message ->
                Regex("(\\S+) (\\d+ )?(\\S+)$").find(String(message.payload).trim())?.let {
                    val subscription = it.groupValues[1] to it.groupValues[3]
                    if (topic.endsWith("/unsubscribe")) subscriptions.remove(subscription) else subscriptions.add(subscription)
                }
            }
        }
        onBindingChanged = { uid, did, isBind ->
            publishToUser(uid, 0x010D, byteArrayOf(if (isBind) 1 else 0) + lengthPrefixed(did))
        }
    }

    /** Announces [device] on or off line (cmd 0x0092) to the users it is bound to. */
    fun publishOnline(device: Device, online: Boolean) {
        device.online = online
        val content = lengthPrefixed(device.mac) + lengthPrefixed(device.passcode) + byteArrayOf(if (online) 1 else 0)
        bindings.filterValues { it.containsKey(device.did) }.keys.forEach { publishToUser(it, 0x0092, content) }
    }

    /** The service frame to every subscribed client of [uid]: header, length, flag 0, cmd, content. */
    private fun publishToUser(uid: String, cmd: Int, content: ByteArray) {
        val body = byteArrayOf(0, (cmd shr 8).toByte(), cmd.toByte()) + content
        val frame = byteArrayOf(0, 0, 0, 3) + BaseParser().getVariableLength(body.toList()) + body
        clientUsers.filterValues { it == "2\$$appId\$$uid" }.keys.filter { (it to "ser2cli_res/$it/#") in subscriptions }.forEach {
            brokerClient?.publish("ser2cli_res/$it", frame, 0, false)
        }
    }

    private fun lengthPrefixed(text: String): ByteArray {
        val bytes = text.toByteArray()
        return byteArrayOf((bytes.size shr 8).toByte(), bytes.size.toByte()) + bytes
    }

    // ---------------------------------------------------------------- HTTP

    private class Request(val exchange: HttpExchange, val method: String, val path: String, val query: Map<String, String>, val body: String) {
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    }

    private class HttpError(val status: Int, val code: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val query = (uri.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        var bytes = exchange.requestBody.readBytes()
        if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") {
            bytes = GZIPInputStream(bytes.inputStream()).readBytes()
        }
        val request = Request(exchange, exchange.requestMethod, uri.path.replace(Regex("/+"), "/"), query, String(bytes))
        try {
            val (status, body) = route(request, bytes)
            respond(exchange, status, body)
        } catch (e: HttpError) {
            respond(exchange, e.status, error(e.code, e.message ?: ""))
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = when (body) {
            is ByteArray -> body
            is String -> body.toByteArray()
            else -> gson.toJson(body).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(code: Int, message: String) = mapOf("error_code" to code, "error_message" to message)

    private fun ok(fields: Map<String, Any?> = emptyMap()) = 200 to (fields + ("code" to 200))

    private fun route(r: Request, raw: ByteArray): Pair<Int, Any> {
        val segments = r.path.trim('/').split('/')
        // Error reports: not an OpenApi request.
        if (r.method == "POST" && r.path.matches(Regex("/api/[^/]+/envelope/?"))) return receiveEnvelope(raw)
        if (r.path.startsWith("/bololo/app/device/control/") || r.path.startsWith("/bololo/app/device/status/")) {
            return pump(r, segments)
        }
        if (r.method == "GET" && r.path.startsWith("/firmware/")) {
            val firmware = firmwares.getOrNull(segments.last().toIntOrNull() ?: -1)
                ?: throw HttpError(404, 404, "no such firmware")
            return 200 to firmware.bytes
        }
        checkApp(r)
        val data: JsonElement = if (r.body.isEmpty()) JsonNull.INSTANCE else JsonParser.parseString(r.body).asJsonObject.get("data")
        return when {
            r.method == "POST" && r.path == "/app/users" -> createUser(data.asJsonObject)
            r.method == "POST" && r.path == "/app/login" -> login(data.asJsonObject)
            r.method == "GET" && r.path == "/app/users" -> userInfo(r)
            r.method == "DELETE" && r.path == "/app/logout" -> {
                tokens.remove(r.header("Authorization"))
                ok()
            }
            r.method == "GET" && r.path == "/app/smartHome/v2/users/devices" -> boundDevices(r)
            r.method == "POST" && r.path == "/app/bind_mac" -> bindMac(r, data.asJsonObject)
            r.method == "DELETE" && r.path == "/app/bindings" -> unbind(r, data.asJsonObject)
            r.method == "PUT" && segments.take(2) == listOf("app", "bindings") && segments.size == 3 ->
                updateBinding(r, segments[2], data.asJsonObject)
            r.method == "POST" && segments.take(4) == listOf("bololo", "app", "device", "btDeviceReset") ->
                btDeviceReset(r, segments[4], data.asString)
            r.method == "GET" && r.path == "/app/datapoint" -> {
                val product = products[r.query["product_key"]] ?: throw HttpError(404, 9017, "product not found")
                200 to product.dataPointConfig
            }
            r.method == "GET" && r.path == "/bololo/app/device/deviceVersion" -> deviceVersion(r)
            r.method == "POST" && segments.take(5) == listOf("bololo", "app", "otaPushRecord", "ota", "updateAndCheck") ->
                updateAndCheck(r, segments[5], data.asJsonObject)
            r.method == "POST" && segments.size == 4 && segments[0] == "v3" && segments[3] == "auth-verify" ->
                authVerify(r, segments[2], data.asJsonObject)
            r.method == "GET" && r.path == "/app/device/random_codes" -> randomCodes(r)
            else -> throw HttpError(404, 404, "no route ${r.method} ${r.path}")
        }
    }

    private fun checkApp(r: Request) {
        if (r.header("X-Gizwits-Application-Id") != appId || r.header("X-Gizwits-Application-Auth") != md5Hex(appId + appSecret)) {
            throw HttpError(400, 9001, "invalid application id or auth")
        }
        if (r.body.isNotEmpty()) {
            val wrapper = JsonParser.parseString(r.body).asJsonObject
            if (wrapper.get("appKey")?.asString != appId || wrapper.get("version")?.asString != "1.0") {
                throw HttpError(400, 9002, "invalid request wrapper")
            }
        }
    }

    /**
     * Tokens here stay valid until logout or until this object goes away. The expire_at that
     * newToken hands out, seven days ahead, is never checked, whereas a real OpenAPI token stops
     * being accepted once it expires.
     */
    private fun user(r: Request): String =
        tokens[r.header("Authorization") ?: ""] ?: throw HttpError(401, 9004, "token invalid")

    private fun newToken(uid: String): Map<String, Any?> {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = uid
        return mapOf("token" to token, "uid" to uid, "expire_at" to (System.currentTimeMillis() / 1000 + 7 * 86400).toInt())
    }

    private fun createUser(data: JsonObject): Pair<Int, Any> {
        data.get("phone_id")?.let { phoneId ->
            val uid = anonymousUsers.getOrPut(phoneId.asString) { newUid() }
            return ok(newToken(uid))
        }
        val username = data.get("username")?.asString ?: throw HttpError(400, 9005, "username required")
        val password = data.get("password")?.asString ?: throw HttpError(400, 9005, "password required")
        val uid = newUid()
        if (users.putIfAbsent(username, password to uid) != null) throw HttpError(400, 9018, "username already registered")
        return ok(mapOf("uid" to uid))
    }

    private fun login(data: JsonObject): Pair<Int, Any> {
        val user = users[data.get("username")?.asString ?: ""]
        if (user == null || user.first != data.get("password")?.asString) throw HttpError(400, 9020, "username or password error")
        return ok(newToken(user.second))
    }

    private fun userInfo(r: Request): Pair<Int, Any> {
        val uid = user(r)
        val username = users.entries.firstOrNull { it.value.second == uid }?.key
        return ok(mapOf(
            "uid" to uid, "is_anonymous" to (username == null), "username" to username, "name" to username,
            "email" to "", "phone" to "", "gender" to "", "birthday" to "", "address" to "", "lang" to "en", "remark" to "",
        ))
    }

    private fun boundDevices(r: Request): Pair<Int, Any> {
        val list = bindingsOf(user(r)).mapNotNull { (did, binding) ->
            deviceByDid(did)?.let { device ->
                mapOf(
                    "city" to "", "country" to "", "province" to "", "remark" to binding.remark, "name" to binding.alias,
                    "productKey" to device.productKey, "mac" to device.mac, "sno" to device.sno, "did" to device.did,
                    "onlineStatus" to if (device.online) 1 else 0,
                    "mqttInfo" to mapOf("clusterAddress" to "127.0.0.1", "clusterMqttPort" to mqttPort, "clusterName" to "local", "id" to "1"),
                )
            }
        }
        return ok(mapOf("data" to list))
    }

    private fun bindMac(r: Request, data: JsonObject): Pair<Int, Any> {
        val uid = user(r)
        val productKey = data.get("product_key").asString
        val product = products[productKey] ?: throw HttpError(400, 9017, "product not found")
        val timestamp = r.header("X-Gizwits-Timestamp") ?: ""
        if (r.header("X-Gizwits-Signature") != md5Hex(product.productSecret + timestamp)) throw HttpError(400, 9006, "signature invalid")
        val device = device(productKey, data.get("mac").asString)
        bind(uid, device.did, data.get("dev_alias")?.asString ?: "", data.get("remark")?.asString ?: "")
        return ok(mapOf("mac" to device.mac, "product_key" to productKey, "did" to device.did, "is_online" to device.online.toString()))
    }

    private fun unbind(r: Request, data: JsonObject): Pair<Int, Any> {
        val uid = user(r)
        val success = mutableListOf<String>()
        val failed = mutableListOf<String>()
        data.getAsJsonArray("devices").forEach {
            val did = it.asJsonObject.get("did").asString
            if (bindings[uid]?.remove(did) != null) {
                success.add(did)
                onBindingChanged(uid, did, false)
            } else {
                failed.add(did)
            }
        }
        return ok(mapOf("success" to success, "failed" to failed))
    }

    private fun updateBinding(r: Request, did: String, data: JsonObject): Pair<Int, Any> {
        val binding = bindings[user(r)]?.get(did) ?: throw HttpError(404, 9014, "device not bound")
        data.get("dev_alias")?.takeUnless { it.isJsonNull }?.let { binding.alias = it.asString }
        data.get("remark")?.takeUnless { it.isJsonNull }?.let { binding.remark = it.asString }
        return ok()
    }

    private fun btDeviceReset(r: Request, productKey: String, hex: String): Pair<Int, Any> {
        val uid = user(r)
        val product = products[productKey] ?: throw HttpError(400, 9017, "product not found")
        val text = try {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(product.productSecret.toByteArray(), "AES"))
            String(cipher.doFinal(hexToBytes(hex)))
        } catch (e: Exception) {
            throw HttpError(400, 9010, "cannot decrypt")
        }
        val match = Regex("common_data:is_reset=([01]);data:mac=([^&]+)(&gw_did=.*)?").matchEntire(text)
            ?: throw HttpError(400, 9010, "bad register data")
        btResetRequests.add(text)
        val device = device(productKey, match.groupValues[2])
        if (match.groupValues[1] == "1") {
            bindings.forEach { (owner, map) -> if (map.remove(device.did) != null) onBindingChanged(owner, device.did, false) }
        }
        return ok(mapOf("did" to device.did, "uid" to uid))
    }

    private fun deviceVersion(r: Request): Pair<Int, Any> {
        user(r)
        val device = findDevice(r.query["productKey"] ?: "", r.query["mac"] ?: "") ?: throw HttpError(404, 9014, "device not found")
        return ok(mapOf("data" to mapOf(
            "mcuHardVersion" to device.mcuHardVersion, "mcuSoftVersion" to device.mcuSoftVersion,
            "modHardVersion" to device.moduleHardVersion, "modSoftVersion" to device.moduleSoftVersion,
            "sno" to device.sno, "utime" to "0",
        )))
    }

    private fun updateAndCheck(r: Request, did: String, data: JsonObject): Pair<Int, Any> {
        user(r)
        val device = deviceByDid(did) ?: throw HttpError(404, 9014, "device not found")
        val type = data.get("firmwareType").asInt
        val current = (if (type == 2) data.get("mcuSoftVersion") else data.get("modSoftVersion"))
            ?.takeUnless { it.isJsonNull }?.asString ?: ""
        val index = firmwares.indexOfLast {
            it.productKey == device.productKey && it.firmwareType == type && compareVersions(it.softVersion, current) > 0
        }
        if (index < 0) return ok(mapOf("data" to null))
        val firmware = firmwares[index]
        return ok(mapOf("data" to mapOf(
            "firmwareUrl" to "${baseUrl}firmware/$index", "softwareVersion" to firmware.softVersion,
            "pushRecordId" to index + 1, "coerce" to false, "otaFirmwareInfos" to emptyList<Any>(), "pushNoticeType" to 0,
        )))
    }

    private fun authVerify(r: Request, productKey: String, data: JsonObject): Pair<Int, Any> {
        user(r)
        val mac = data.get("mac").asString
        if (mac != mac.lowercase()) throw HttpError(400, 9015, "mac must be lower case")
        val device = findDevice(productKey, mac) ?: throw HttpError(404, 9014, "device not found")
        return ok(mapOf("secret_key" to device.bleKey))
    }

    private fun randomCodes(r: Request): Pair<Int, Any> {
        user(r)
        val codes = (r.query["randomCodes"] ?: "").split(',').map { it.lowercase() }.toSet()
        val found = devices.filter { it.randomCode?.lowercase() in codes }.associate {
            it.did to mapOf("productKey" to it.productKey, "did" to it.did, "mac" to it.mac, "randomCode" to it.randomCode)
        }
        return ok(mapOf("data" to found))
    }

    private fun pump(r: Request, segments: List<String>): Pair<Int, Any> {
        val token = r.header("Authorization") ?: ""
        if (!tokens.containsKey(token) || r.header("X-Gizwits-Application-Id") != appId) throw HttpError(401, 9004, "token invalid")
        val key = "${segments[4]}/${segments[5]}"
        val state = pumps.getOrPut(key) { PumpState() }
        val now = System.currentTimeMillis()
        synchronized(state) {
            if (segments[3] == "control") {
                val body = JsonParser.parseString(r.body).asJsonObject
                val power = JsonParser.parseString(body.get("data").asString).asJsonObject.get("power_status").asBoolean
                if (power && !state.power) state.poweredOnAt = now
                if (!power && state.power) state.workSeconds += (now - state.poweredOnAt) / 1000
                state.power = power
                return 200 to mapOf("code" to 200, "data" to true)
            }
            val seconds = state.workSeconds + if (state.power) (now - state.poweredOnAt) / 1000 else 0
            return 200 to mapOf("code" to 200, "data" to mapOf("work_sum_time" to seconds, "power_status" to state.power))
        }
    }

    /** Sentry envelope: a header line, then a header line and a payload per item. */
    private fun receiveEnvelope(raw: ByteArray): Pair<Int, Any> {
        // Unlike Sentry, which checks the DSN key and project before taking an envelope and
        // answers with the envelope's event id, this receiver takes any POST to /api/<id>/envelope
        // without checking either. It answers with a new random id instead.
        var offset = raw.indexOf('\n'.code.toByte()).takeIf { it >= 0 }?.plus(1) ?: raw.size
        while (offset < raw.size) {
            val headerEnd = (offset until raw.size).firstOrNull { raw[it] == '\n'.code.toByte() } ?: raw.size
            val headerText = String(raw, offset, headerEnd - offset).trim()
            if (headerText.isEmpty()) break
            val header = JsonParser.parseString(headerText).asJsonObject
            val start = headerEnd + 1
            val length = header.get("length")?.asInt
                ?: ((start until raw.size).firstOrNull { raw[it] == '\n'.code.toByte() } ?: raw.size) - start
            reports.add(ReportItem(header, raw.copyOfRange(start, minOf(raw.size, start + length))))
            offset = start + length + 1
        }
        return 200 to mapOf("id" to UUID.randomUUID().toString())
    }

    // ---------------------------------------------------------------- helpers

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(24)

    private fun newDid() = UUID.randomUUID().toString().replace("-", "").take(22)

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    companion object {
        fun md5Hex(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        fun hexToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        /** The certificate, made once per JVM with keytool, and the JVM set to trust it. */
        private val tls: Tls by lazy { Tls() }

        private const val KEY_STORE_PROPERTY = "standin.cloud.keystore"

        /**
         * Runs the stand-in on its own: `<port> <appID> <appSecret> <productKey> <productSecret>
         * <data point config file>`. Prints the trust store that the app's JVM must be given.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            trustCertificate()
            val cloud = CloudStandIn(args[1], args[2], args[0].toInt())
            cloud.addProduct(args[3], args[4], File(args[5]).readText())
            println("cloud stand-in on ${cloud.openApiInfo}; trust store ${System.getProperty("javax.net.ssl.trustStore")} (PKCS12, password standin)")
            Thread.currentThread().join()
        }

        /** Call before the app's first TLS request: makes the certificate and trusts it. */
        fun trustCertificate() {
            tls
        }
    }

    private class Tls {
        val sslContext: SSLContext

        init {
            val password = "standin"
            // Made once per JVM: the JVM's default trust is read once, whichever class loader asks.
            val keyStoreFile = System.getProperty(KEY_STORE_PROPERTY)?.let(::File) ?: makeCertificate(password)
            val keyStore = KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, password.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(keyStore, password.toCharArray())
            sslContext = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }

        private fun makeCertificate(password: String): File {
            val dir = Files.createTempDirectory("cloud-standin").toFile()
            val keyStoreFile = File(dir, "cloud.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.path, "-storepass", password, "-keypass", password,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            val keyStore = KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, password.toCharArray()) } }
            val trustStore = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("cloud", keyStore.getCertificate("cloud"))
            }
            val trustFile = File(dir, "trust.p12")
            trustFile.outputStream().use { trustStore.store(it, password.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", trustFile.path)
            System.setProperty("javax.net.ssl.trustStorePassword", password)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty(KEY_STORE_PROPERTY, keyStoreFile.path)
            return keyStoreFile
        }
    }
}
