// Stand-in for the JS side of the app (the React Native JS bundle): a console host. It starts the
// app under Robolectric as Android would (host settings first: Wi-Fi on the loopback network,
// Bluetooth on, permissions granted; the cloud stand-in and the MQTT broker on 127.0.0.1), then
// reads the script named by -Dconsole.script, one command a line, and prints every answer and
// event as one JSON line:
//   Module.method [json args...]   call a @ReactMethod (a callback or promise is added); the next
//                                  line waits for its first answer, 10 s at most
//   wait <ms>                      run the main looper and real threads for that long
//   pause | resume                 the activity leaves or comes back to the foreground
//   overlay on|off, install on|off the overlay / unknown-sources permission
//   douyin                         install a Douyin app whose activity takes the share Intent
//   file <name>                    make a file in the cache dir
//   tap <view id name>             tap a view of the overlay window
//   state                          print the overlay windows and started activities and services
//   restart                        MainActivity.restart()
// The pump's stand-ins, each on the cloud's record of the mac (upper case), share its values; the
// host prints the device's did and its id in the app (<MAC><productKey>) when it makes one:
//   mqtt <mac>                     its Wi-Fi module on the MQTT broker
//   lan <mac>                      its Wi-Fi module on the LAN (one at a time: fixed ports)
//   ble <mac> [v2]                 its BLE module (V5, or V2) advertises to the app's running scan
//   bind <username> <mac>          the cloud binds the device to a registered user (seen at login)
//   dp <mac> <name> <value>        sets a data point (true/false, a number, Base64 for binary)
//   report <mac>                   the device's stand-ins report their values
//   firmware <type> <version> <size>  a firmware of the product in the cloud (type 1 module, 2 MCU)
// ${appID} ${appSecret} ${productKey} ${productSecret} ${cloud} ${cacheDir} in a line are
// replaced by the host's values.
package standin.console

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import androidx.startup.InitializationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableNativeArray
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.gizwits.MainActivity
import com.gizwits.PumpIslandDragLayout
import com.gizwits.reactnativegizwitssdkv5.GizRNCallbackManager
import com.google.gson.GsonBuilder
import com.google.gson.JsonStreamParser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.ble.BleModuleGatt
import standin.ble.BleModuleStandIn
import standin.cloud.CloudStandIn
import standin.device.DataPoints
import standin.keystore.AndroidKeyStoreProvider
import standin.lan.LanDeviceStandIn
import standin.mqtt.Broker
import standin.mqtt.MqttDeviceStandIn
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BleModuleGatt::class])
class ConsoleHost {
    private val gson = GsonBuilder().serializeNulls().create()
    private val values = mutableMapOf(
        "appID" to "c0ffee00c0ffee00c0ffee00c0ffee00",
        "appSecret" to "5ec2e75ec2e75ec2e75ec2e75ec2e700",
        "productSecret" to "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0",
    )
    private lateinit var cloud: CloudStandIn
    private lateinit var broker: Broker

    /** By mac: the values a device's stand-ins share, and their reports. */
    private val dataPoints = mutableMapOf<String, DataPoints>()
    private val reports = mutableMapOf<String, MutableList<() -> Unit>>()
    private val bleModules = mutableMapOf<String, Pair<BleModuleStandIn, ByteArray>>()
    private val devices = mutableListOf<AutoCloseable>()

    private fun print(kind: String, vararg fields: Pair<String, Any?>) =
        println(gson.toJson(mapOf("type" to kind) + fields.map { (k, v) -> k to plain(v) }))

    private fun plain(value: Any?): Any? = when (value) {
        is ReadableNativeMap -> value.toHashMap()
        is ReadableNativeArray -> value.toArrayList()
        is Throwable -> value.toString()
        else -> value
    }

    @Test
    fun run() {
        val script = System.getProperty("console.script") ?: return
        val app = RuntimeEnvironment.getApplication()
        // The host's settings, before the app starts.
        AndroidKeyStoreProvider.install()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "c0n50le0")
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(
            android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.POST_NOTIFICATIONS,
        )
        CloudStandIn.trustCertificate()
        Broker().use { broker ->
            CloudStandIn(values["appID"]!!, values["appSecret"]!!).use { cloud ->
                this.broker = broker
                this.cloud = cloud
                val productKey = app.assets.list("productConfig")!!.first().removeSuffix(".json")
                cloud.addProduct(productKey, values["productSecret"]!!, app.assets.open("productConfig/$productKey.json").reader().readText())
                cloud.connectBroker(broker.port)
                System.setProperty("sentry.dsn", cloud.sentryDsn)
                values += mapOf("productKey" to productKey, "cloud" to cloud.openApiInfo, "cacheDir" to app.cacheDir.path)
                ReactNativeHost.setJsSide(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> print("event", "name" to name, "data" to data) })

                Robolectric.setupContentProvider(InitializationProvider::class.java, "com.bololo.app2.androidx-startup")
                val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                print("started", "activity" to controller.get().javaClass.name)
                File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                    val command = values.entries.fold(line) { text, (k, v) -> text.replace("\${$k}", v) }
                    runCatching { execute(command, controller) }.onFailure { print("error", "command" to command, "error" to it) }
                    idle(50)
                }
                devices.forEach { runCatching { it.close() } }
            }
        }
    }

    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private fun execute(command: String, controller: ActivityController<MainActivity>) {
        val activity = controller.get()
        val word = command.substringBefore(' ')
        val rest = command.substringAfter(' ', "").trim()
        val app = RuntimeEnvironment.getApplication()
        when {
            word == "wait" -> idle(rest.toLong())
            word == "pause" -> controller.pause().stop()
            word == "resume" -> controller.start().resume()
            word == "overlay" -> ShadowSettings.setCanDrawOverlays(rest == "on")
            word == "install" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(rest == "on")
            word == "douyin" -> installDouyin()
            word == "file" -> File(app.cacheDir, rest).writeBytes(ByteArray(16) { it.toByte() }).also { print("file", "path" to File(app.cacheDir, rest).path) }
            word == "tap" -> overlayWindows().firstNotNullOf { it.findViewById<android.view.View>(app.resources.getIdentifier(rest, "id", app.packageName)) }.performClick()
            word == "state" -> print(
                "state",
                "overlay" to overlayWindows().map { it.javaClass.name },
                "activities" to generateSequence { shadowOf(app).nextStartedActivity }.map { it.toString() }.toList(),
                "services" to generateSequence { shadowOf(app).nextStartedService }.map { it.toString() }.toList(),
            )
            word == "restart" -> activity.restart()
            word == "mqtt" -> addDevice(rest, { record, points -> MqttDeviceStandIn(broker.port, record.did, points) }, MqttDeviceStandIn::report)
            word == "lan" -> addDevice(rest, ::LanDeviceStandIn, LanDeviceStandIn::report)
            word == "ble" -> ble(rest.substringBefore(' ').uppercase(), rest.endsWith(" v2"))
            word == "bind" -> rest.split(' ').let { (username, mac) ->
                cloud.bind(cloud.userId(username) ?: error("no user $username"), record(mac).did)
            }
            word == "dp" -> rest.split(' ', limit = 3).let { (mac, name, value) ->
                points(mac).set(name, value.toBooleanStrictOrNull() ?: value.toLongOrNull() ?: value.toDoubleOrNull() ?: value)
            }
            word == "report" -> reports[rest.uppercase()].orEmpty().forEach { it() }
            word == "firmware" -> rest.split(' ').let { (type, version, size) ->
                cloud.firmwares.add(CloudStandIn.Firmware(values["productKey"]!!, type.toInt(), version, ByteArray(size.toInt()) { it.toByte() }))
            }
            word.contains('.') -> call(word.substringBefore('.'), word.substringAfter('.'), rest)
            else -> print("error", "command" to command, "error" to "unknown command")
        }
    }

    private fun record(mac: String) = cloud.device(values["productKey"]!!, mac.uppercase())

    private fun points(mac: String) = dataPoints.getOrPut(mac.uppercase()) { DataPoints(cloud.products[values["productKey"]]!!.dataPointConfig) }

    /** A stand-in of [mac]'s device, made on its cloud record and values; its report joins the device's. */
    private fun <T : Any> addDevice(mac: String, make: (CloudStandIn.Device, DataPoints) -> T, report: (T) -> Unit): T {
        val record = record(mac)
        val device = make(record, points(mac))
        if (device is AutoCloseable) devices += device
        reports.getOrPut(mac.uppercase()) { mutableListOf() } += { report(device) }
        print("device", "mac" to mac.uppercase(), "did" to record.did, "id" to mac.uppercase() + record.productKey)
        return device
    }

    /** [mac]'s BLE module, made the first time (V5, or V2 on its cloud record), advertises once. */
    private fun ble(mac: String, v2: Boolean) {
        val (module, advert) = bleModules.getOrPut(mac) {
            val module = addDevice(mac, { record, points ->
                BleModuleStandIn(values["productKey"]!!, values["productSecret"]!!, mac.lowercase(), points, record = record.takeIf { v2 })
            }) { if (it.gatt != null) it.report() }
            module to if (v2) module.legacyAdvertRecord() else module.advertRecord()
        }
        module.advertise(RuntimeEnvironment.getApplication(), advert)
    }

    private fun overlayWindows(): List<android.view.View> {
        val windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
        return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filter { it is PumpIslandDragLayout }
    }

    private fun installDouyin() {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().apply { packageName = "com.ss.android.ugc.aweme" })
        val share = ComponentName("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.share.SystemShareActivity")
        packageManager.addOrUpdateActivity(ActivityInfo().apply { packageName = share.packageName; name = share.className; exported = true })
        packageManager.addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND_MULTIPLE).apply {
            addDataType("image/*")
            addDataType("video/*")
        })
        print("douyin", "installed" to true)
    }

    /** Calls a module's @ReactMethod with the JSON args, adding its callback or promise. */
    private fun call(moduleName: String, methodName: String, argsText: String) {
        val app = RuntimeEnvironment.getApplication()
        val module = (app as ReactApplication).reactNativeHost.getReactApplicationContext().catalystInstance.getNativeModule(moduleName)
            ?: return print("error", "call" to "$moduleName.$methodName", "error" to "no such module")
        val method = module.javaClass.methods.first { it.name == methodName }
        val args = if (argsText.isEmpty()) mutableListOf() else {
            JsonStreamParser(argsText).asSequence().toList().map { element ->
                when {
                    element.isJsonObject -> GizRNCallbackManager.jsonObject2WriteableMap(JSONObject(element.toString()))
                    element.isJsonArray -> GizRNCallbackManager.jsonArray2WriteableArray(JSONArray(element.toString()))
                    element.isJsonNull -> null
                    element.asJsonPrimitive.isBoolean -> element.asBoolean
                    element.asJsonPrimitive.isNumber -> element.asDouble
                    else -> element.asString
                }
            }.toMutableList()
        }
        val name = "$moduleName.$methodName"
        val answered = CountDownLatch(1)
        method.parameterTypes.drop(args.size).forEach { type ->
            args += when (type) {
                Callback::class.java -> Callback { values -> print("callback", "call" to name, "args" to values.map(::plain)).also { answered.countDown() } }
                Promise::class.java -> object : Promise {
                    override fun resolve(value: Any?) = print("resolve", "call" to name, "value" to value).also { answered.countDown() }
                    override fun reject(code: String, message: String) = print("reject", "call" to name, "code" to code, "message" to message).also { answered.countDown() }
                }
                else -> null
            }
        }
        // Numbers go in as the parameter's type.
        val typed = args.mapIndexed { i, arg ->
            val type = method.parameterTypes[i]
            if (arg is Number) when (type) {
                Int::class.javaPrimitiveType -> arg.toInt()
                Double::class.javaPrimitiveType -> arg.toDouble()
                else -> arg
            } else arg
        }
        method.invoke(module, *typed.toTypedArray())
        if (typed.none { it is Callback || it is Promise }) return
        // A stopped provisioning run never answers.
        val end = System.currentTimeMillis() + 10_000
        while (answered.count > 0 && System.currentTimeMillis() < end) idle(10)
    }
}
