package com.gizwits.smart.sdk

import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.common.ProductInfoStruct
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.common.ServerInfoStruct
import com.gizwits.smart.sdk.core.module.GizBaseHandler
import com.gizwits.smart.sdk.lan.GizLanModuleFactory
import com.gizwits.smart.sdk.lan.GizSDKLanInitializer
import com.gizwits.smart.sdk.mqtt.GizSDKMqttInitializer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import com.gizwits.smart.sdk.mqtt.MqttServiceManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.cloud.CloudStandIn
import standin.keystore.AndroidKeyStoreProvider
import standin.mqtt.Broker
import java.time.Duration

/** Starts the SDK as the app does, against one cloud stand-in per test JVM. */
object TestSdk {
    const val APP_ID = "a1b2c3d4e5f60718293a4b5c6d7e8f90"
    const val APP_SECRET = "0f1e2d3c4b5a69788796a5b4c3d2e1f0"
    const val PRODUCT_KEY = "5a0b1c2d3e4f5a6b7c8d9e0f1a2b3c4d"
    const val PRODUCT_SECRET = "9f8e7d6c5b4a39281706f5e4d3c2b1a0"
    const val ANDROID_ID = "3f2504e04f8911d3"

    val dataPointConfig: String =
        TestSdk::class.java.getResource("/datapoint.json")!!.readText().replace("PRODUCT_KEY", PRODUCT_KEY)

    /** What a provisioning run reports when the module takes the credentials and registers. */
    val provisioningEvents = listOf(
        ProvideWiFiCredentialsEvent.GIZ_CONFIG_SEND_SUCCESS,
        ProvideWiFiCredentialsEvent.GIZ_CONFIG_RECV_SUCCESS,
        ProvideWiFiCredentialsEvent.GIZ_ROUTER_CONNECT_RESULT(0, "设备连接路由器成功"),
        ProvideWiFiCredentialsEvent.GIZ_CONFIG_SUCCESS,
    )

    private val lanFactoryJobs = mutableListOf<Job>()

    val broker: Broker by lazy { Broker() }

    val cloud: CloudStandIn by lazy {
        CloudStandIn.trustCertificate()
        CloudStandIn(APP_ID, APP_SECRET).also {
            it.addProduct(PRODUCT_KEY, PRODUCT_SECRET, dataPointConfig)
            it.connectBroker(broker.port)
            System.setProperty("sentry.dsn", it.sentryDsn)
        }
    }

    fun configuration(appSecret: String = APP_SECRET) = GizConfiguration(
        APP_ID, appSecret, listOf(ProductInfoStruct(PRODUCT_KEY, PRODUCT_SECRET)), ServerInfoStruct(cloud.openApiInfo)
    )

    /** The host's part, then GizSDKInitializer as androidx.startup runs it, then initSDK. */
    fun start(initSdk: Boolean = true): Application {
        AndroidKeyStoreProvider.install()
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        cloud.firmwares.clear()
        // A new process for each test: what the earlier app started stops, but LAN discovery,
        // which runs once per loaded factory and never stops.
        GizSDKManagerImpl.rootJob.children.filter { it !in lanFactoryJobs }.forEach { it.cancel() }
        MqttServiceManager.deregister()
        MqttServiceManager.bindEventStream.value = Pair("", false)
        GizSDKInitializer().create(app)
        GizSDKMqttInitializer().create(app)
        GizSDKLanInitializer().create(app)
        lanFactoryJobs.add(GizBaseHandler::class.java.getDeclaredField("factoryJob").apply { isAccessible = true }.get(GizLanModuleFactory) as Job)
        if (initSdk) GizSDKManager.initSDK(configuration())
        return app
    }

    fun stop() = GizSDKManager.deregister()

    /** Runs [block] off the main thread while the main looper (connectAsync's dispatcher) runs. */
    fun <T> onMain(block: suspend () -> T): T = runBlocking {
        val call = async(Dispatchers.IO) { block() }
        while (!call.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        call.await()
    }

    /** Polls [condition] every 20 ms until it holds; fails after [timeoutMillis]. */
    fun waitFor(timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
