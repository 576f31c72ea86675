// Stand-in for the JS side of the app (the React Native JS bundle): a console host. It starts the
// app under Robolectric as Android would (host settings first: Wi-Fi on the loopback network,
// Bluetooth on, permissions granted; the cloud stand-in and the MQTT broker on 127.0.0.1), then
// reads the script named by -Dconsole.script, one command a line, and prints every answer and
// event as one JSON line:
//   Module.method [json args...]   call a @ReactMethod (a callback or promise is added)
//   wait <ms>                      run the main looper and real threads for that long
//   pause | resume                 the activity leaves or comes back to the foreground
//   overlay on|off, install on|off the overlay / unknown-sources permission
//   douyin                         install a Douyin app whose activity takes the share Intent
//   file <name>                    make a file in the cache dir
//   tap <view id name>             tap a view of the overlay window
//   state                          print the overlay windows and started activities and services
//   restart                        MainActivity.restart()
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.cloud.CloudStandIn
import standin.keystore.AndroidKeyStoreProvider
import standin.mqtt.Broker
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConsoleHost {
    private val gson = GsonBuilder().serializeNulls().create()
    private val values = mutableMapOf(
        "appID" to "c0ffee00c0ffee00c0ffee00c0ffee00",
        "appSecret" to "5ec2e75ec2e75ec2e75ec2e75ec2e700",
        "productSecret" to "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0",
    )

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
            word.contains('.') -> call(word.substringBefore('.'), word.substringAfter('.'), rest)
            else -> print("error", "command" to command, "error" to "unknown command")
        }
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
        method.parameterTypes.drop(args.size).forEach { type ->
            args += when (type) {
                Callback::class.java -> Callback { values -> print("callback", "call" to name, "args" to values.map(::plain)) }
                Promise::class.java -> object : Promise {
                    override fun resolve(value: Any?) = print("resolve", "call" to name, "value" to value)
                    override fun reject(code: String, message: String) = print("reject", "call" to name, "code" to code, "message" to message)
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
    }
}
