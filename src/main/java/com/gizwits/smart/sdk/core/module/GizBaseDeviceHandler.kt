/*
 * Shared base for one device link: subclasses supply writeData and deregister, and pass each
 * incoming frame to onReceiveData, which publishes it on a single shared stream. Requests such as
 * authentication, data point reads and writes, and device info go out through request, which pairs
 * a write with a wait for the answer. Data point calls need the device's DataPointConfigText to
 * encode and decode payloads. The waiters here subscribe to the frame stream before they write,
 * because frames are not replayed. Wi-Fi provisioning runs as a stored lazy deferred in
 * moduleScope, which stopProvideWiFiCredentials cancels.
 */
package com.gizwits.smart.sdk.core.module

import android.util.Base64
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.core.capacity.BaseCapability
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.data.model.DeviceInfo
import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.core.module.model.BindDeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.BindDeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkRequestCommand
import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand
import com.gizwits.smart.sdk.core.module.model.DeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.DeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.LoginDeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.LoginDeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.ReadDataPointRequestCommand
import com.gizwits.smart.sdk.core.module.model.ReadDataPointResponseCommand
import com.gizwits.smart.sdk.core.module.model.ReadDeviceInfoRequestCommand
import com.gizwits.smart.sdk.core.module.model.ReadDeviceInfoResponseCommand
import com.gizwits.smart.sdk.core.module.model.WriteDataPointRequestCommand
import com.gizwits.smart.sdk.core.module.model.WriteDataPointResponseCommand
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizActivatorException
import com.gizwits.smart.sdk.exception.GizParseException
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAManager
import com.gizwits.smart.sdk.parser.BaseParser
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 设备通道（BLE、LAN、MQTT）的公共基类：收发帧、数据点读写、设备信息、认证、固件检查与配网
 */
abstract class GizBaseDeviceHandler internal constructor(
    internal val associatedDevice: GizDeviceImpl
) : BaseCapability {

    companion object {
        // 连接（含认证）的最长等待时间
        const val CONNECT_TIMEOUT: Long = 5000L

        // 一次请求等待设备回复的最长时间
        private const val REQUEST_TIMEOUT: Long = 5000L
    }

    /**
     * This scope is a child of the device's job, so cancelling the device cancels every coroutine
     * here. SupervisorJob keeps one failing child, such as a provisioning run, from cancelling its
     * siblings.
     */
    internal val moduleScope = CoroutineScope(SupervisorJob(associatedDevice.deviceJob))

    /**
     * Starts false; isLogin and subscribeIsLogin read it.
     */
    internal val isModuleLoginStream = MutableStateFlow(false)

    internal val isConnectToModuleStream = MutableStateFlow(false)

    internal val openApiDataSource: OpenApiDataSource = OpenApiDataSource.getInstance()

    // Frames from the module; collectors that are slow keep up to the buffer before dropping.
    private val receivedFrames = MutableSharedFlow<ByteArray>(extraBufferCapacity = 256)

    /**
     * Holds the latest provisioning run; it is replaced under synchronized(this) and cancelled by
     * stopProvideWiFiCredentials.
     */
    private var provideWiFiCredentialsJob: Deferred<Result<DeviceRegistrationInfo>>? = null

    init {
        associatedDevice.onDeregister(DeregisterReference(this))
    }

    abstract fun deregister()

    /** Sends raw bytes to the module; null on success. */
    internal abstract suspend fun writeData(data: ByteArray): Throwable?

    internal open fun onReceiveData(data: ByteArray) {
        // tryEmit never suspends the receiving thread. With no replay, a frame that arrives while
        // nothing is collecting is lost, which is why the waiters below start collecting before
        // they write.
        receivedFrames.tryEmit(data)
    }

    /**
     * This is a read-only view: each collector sees only the frames emitted after it subscribed.
     */
    internal fun receiveCommandStream(): Flow<ByteArray> = receivedFrames.asSharedFlow()

    /**
     * An encoding failure is returned as the error and nothing is written; otherwise the result is
     * whatever writeData returns.
     */
    internal suspend fun writeCommand(command: DeviceRequestCommand): Throwable? =
        GizCommandParser.encodeRequestCommand(command).fold({ writeData(it) }, { it })

    internal fun <C> mapToDeviceResponseCommand(flow: Flow<ByteArray>, classOfT: Class<C>): Flow<Result<C>> =
        MapToDeviceResponseCommandFlow(flow, classOfT)

    internal fun <T : BaseParser> Flow<ByteArray>.mapToDeviceParser(classOfT: Class<T>): Flow<Result<T>> =
        MapToDeviceParserFlow(this, this, classOfT)

    /** Sends a raw frame and waits for the module's frame with its command code plus one. */
    @Suppress("UNCHECKED_CAST")
    internal suspend fun <T : BaseParser> writeCommandWithCallback(command: BaseParser, parser: Class<T>, timeout: Long): Result<T> =
        coroutineScope {
            // The waiter starts undispatched, so it is already running before the send below. A
            // reply is expected with cmd + 1; for example, a cmd 5 request waits for cmd 6.
            val answer = async(start = CoroutineStart.UNDISPATCHED) { awaitParser(timeout, command.cmd + 1, classOfT = parser) }
            // A failed write fails at once, without waiting for an answer.
            runCatching { writeCommandWithCallbackSend(command) }.onFailure {
                // Without this cancel, coroutineScope would not return until the waiter ran out
                // its timeout.
                answer.cancel()
                return@coroutineScope Result.failure(it)
            }
            answer.await() as Result<T>
        }

    /**
     * This only waits and sends nothing; a frame with any of the cmds ends the wait.
     */
    @Suppress("UNCHECKED_CAST")
    internal suspend fun <T : BaseParser> waitCmdWithTimeout(classOfT: Class<T>, vararg cmds: Int, timeout: Long): Result<T> =
        awaitParser(timeout, *cmds, classOfT = classOfT) as Result<T>

    /** The passcode stored for the device, else asked of the module (bind), then the login. */
    internal open suspend fun authentication(): Result<Boolean> {
        // A stored non-empty passcode skips the bind request, while a missing or empty one
        // triggers it. A failed bind returns before any login, and the passcode received is stored
        // for later calls.
        val passcode = associatedDevice[DeviceAttribute.DevicePasscode]?.takeIf { it.isNotEmpty() }
            ?: request(BindDeviceRequestCommand, BindDeviceResponseCommand::class.java)
                .getOrElse { return Result.failure(it) }.passcode
                .also { associatedDevice[DeviceAttribute.DevicePasscode] = it }
        // A refused login is still a success Result carrying false; only a failed exchange gives a
        // failure.
        return request(LoginDeviceRequestCommand(passcode), LoginDeviceResponseCommand::class.java).map { it.isLoginSuccess }
    }

    /** Writes [command] and waits for its answer; a failed write returns at once. */
    private suspend fun <C : DeviceResponseCommand> request(command: DeviceRequestCommand, classOfT: Class<C>): Result<C> =
        moduleScope.writeCommandWithCallback(this, command, REQUEST_TIMEOUT, intArrayOf(), classOfT)

    override fun subscribeIsLogin(): StateFlow<Boolean> = isModuleLoginStream.asStateFlow()

    override val isLogin: Boolean
        get() = isModuleLoginStream.value

    /**
     * Reads the current value of subscribeStatus on each access.
     */
    override val status: CapacityStatus
        get() = subscribeStatus().value

    /**
     * Each call builds a new chain over the shared frame stream: frames pass the config-text
     * filter, only cmd 148 is kept, and those frames are parsed into data point state and finally
     * into JSON.
     */
    override fun subscribeDp(): Flow<JsonObject> =
        MapToJsonFlow(
            MapToDataPointFlow(
                DataPointStateCommandFlow(
                    MapToDeviceStateCommandFlow(
                        ConfigTextFilterFlow(receiveCommandStream(), this).filterDeviceCommand(148),
                        DataPointStateCommand::class.java
                    )
                ), this
            ), this
        )

    override suspend fun getDp(dps: JsonArray): Result<JsonObject> {
        // Without the product's data point config nothing is sent, and the call fails with
        // GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE.
        val config = associatedDevice[DeviceAttribute.DataPointConfigText]
            ?: return Result.failure(GizParseException.GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE)
        val payload = GizCommandParser.encodeReadDataPoint(config, dps).getOrElse { return Result.failure(it) }
        // The encoded payload is sent as Base64 on a single line (NO_WRAP).
        val request = ReadDataPointRequestCommand(Base64.encodeToString(payload, Base64.NO_WRAP), 0)
        // mapCatching turns a decode error thrown by getOrThrow into a failure result instead of
        // letting it escape as an exception.
        return request(request, ReadDataPointResponseCommand::class.java).mapCatching { GizCommandParser.decodeDataPoint(config, it.data, it.serialNumber, it.commandCode).getOrThrow() }
    }

    override suspend fun sendDp(vararg dps: Pair<String, Any>): Result<Unit> {
        // The call is logged before the config check, so calls that then fail are logged too.
        GizLog.logger.i("sendDp: ${dps.joinToString(transform = DpsStringTransform)}")
        val config = associatedDevice[DeviceAttribute.DataPointConfigText]
            ?: return Result.failure(GizParseException.GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE)
        val payload = GizCommandParser.encodeWriteDataPoint(config, *dps).getOrElse { return Result.failure(it) }
        val request = WriteDataPointRequestCommand(Base64.encodeToString(payload, Base64.NO_WRAP))
        // The reply's content is discarded; success means the module answered.
        return request(request, WriteDataPointResponseCommand::class.java).map { }
    }

    override suspend fun getDeviceInfo(): Result<DeviceInfoData> =
        request(ReadDeviceInfoRequestCommand, ReadDeviceInfoResponseCommand::class.java).map {
            // The module versions come from the reply's wifi fields, and the product key comes
            // from the device, not from the reply.
            DeviceInfo(
                moduleHardVersion = it.wifiHardVersion,
                moduleSoftVersion = it.wifiSoftVersion,
                mcuHardVersion = it.mcuHardVersion,
                mcuSoftVersion = it.mcuSoftVersion,
                productKey = associatedDevice.productKey
            )
        }

    /** Asks the module for its reset flag: a cmd-97 frame; the cmd-98 answer carries the flag. */
    override suspend fun queryResetFlag(): Result<Unit> {
        // Only the write happens here and the answer is not awaited, so success means only that
        // writeData reported no error.
        val error = writeData(byteArrayOf(0x00, 0x00, 0x00, 0x03, 0x03, 0x00, 0x00, 97))
        return if (error == null) Result.success(Unit) else Result.failure(error)
    }

    override suspend fun checkUpdate(firmwareType: GizOTAFirmwareType): Result<CheckUpdateResultInfo> {
        val info = getDeviceInfo().getOrElse { return Result.failure(it) }
        // The MCU firmware type uses the MCU versions; every other firmware type uses the module
        // versions.
        val (hardVersion, softVersion) = if (firmwareType == GizOTAFirmwareType.MCU) {
            info.mcuHardVersion to info.mcuSoftVersion
        } else {
            info.moduleHardVersion to info.moduleSoftVersion
        }
        // A missing device id or version is passed as an empty string. A failed device-info read
        // is returned before any OTA check takes place.
        return OTAManager(
            GizSDKManagerImpl.applicationContext,
            associatedDevice[DeviceAttribute.DeviceId] ?: "",
            firmwareType,
            hardVersion ?: "",
            softVersion ?: ""
        ).checkUpdate()
    }

    /**
     * Brings the link up, sends the router's ssid and password (cmd 1) until the module answers
     * (cmd 2), reports the module's progress, then waits for the cloud to list the registered
     * device for [timeout] seconds.
     */
    override suspend fun provideWiFiCredentials(
        ssid: String,
        password: String,
        timeout: Long,
        processHandler: (ProvideWiFiCredentialsEvent) -> Unit
    ): Result<DeviceRegistrationInfo> {
        val job = synchronized(this) {
            // A call made while the stored run is active fails at once instead of starting a
            // second run.
            if (provideWiFiCredentialsJob?.isActive == true) {
                return Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING)
            }
            // The run is LAZY, so it begins only when it is awaited below. Because it lives in
            // moduleScope, cancelling the caller does not stop it; stopProvideWiFiCredentials or
            // the device job ends it.
            moduleScope.async(start = CoroutineStart.LAZY) { runProvideWiFiCredentials(ssid, password, timeout, processHandler) }
                .also { provideWiFiCredentialsJob = it }
        }
        // If the run is cancelled, await throws CancellationException instead of returning a
        // failure.
        return job.await()
    }

    private suspend fun runProvideWiFiCredentials(
        ssid: String,
        password: String,
        timeout: Long,
        processHandler: (ProvideWiFiCredentialsEvent) -> Unit
    ): Result<DeviceRegistrationInfo> = coroutineScope {
        // The request is built once, so every retry below resends the same serial number.
        val request = ConfigureNetworkRequestCommand(ssid, password)
        // The cloud finds the device by the sn the module received.
        val configSn = request.serialNumber
        connectAsync()
        // The module's frames are reported once the send is confirmed, so the events keep order.
        val sent = CompletableDeferred<Unit>()
        // The monitor subscribes undispatched, before any write. Each frame waits on sent, so
        // frames that arrive earlier are held, up to the stream's buffer, until the send is
        // confirmed.
        val monitor = launch(start = CoroutineStart.UNDISPATCHED) {
            receiveCommandStream().onEach { sent.await() }.collect(ConfigResponseCollector(processHandler))
        }
        val answered = async(start = CoroutineStart.UNDISPATCHED) {
            // This wait starts before the writes so that a quick answer is not missed. A cmd 1
            // request waits for cmd 2, and null means no answer came within CONNECT_TIMEOUT.
            withTimeoutOrNull(CONNECT_TIMEOUT) { receiveCommandStream().filterDeviceCommand(request.commandCode + 1).first() }
        }
        val written = withTimeoutOrNull(CONNECT_TIMEOUT) {
            // Retries every 500 ms until a write returns null, within 5000 ms, which gives about
            // ten attempts when writes return quickly.
            while (writeWiFiCredentials(request, ssid, password) != null) delay(500)
        }
        // The two 5000 ms windows start together and overlap rather than add: if the writes take
        // 4500 ms, the module has about 500 ms left to answer.
        if (written == null || answered.await() == null) {
            // The monitor has to be cancelled here, because coroutineScope waits for its children.
            monitor.cancel()
            return@coroutineScope Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED)
        }
        // This event is reported before sent completes, so it comes before any held module frames.
        processHandler(ProvideWiFiCredentialsEvent.GIZ_CONFIG_SEND_SUCCESS)
        sent.complete(Unit)
        // A null from the registration wait is reported as GIZ_SDK_DEVICE_CONFIG_TIMEOUT.
        val info = provideWiFiCredentialsWithTimeout(timeout, ssid, password, configSn, processHandler)
        monitor.cancel()
        if (info == null) Result.failure(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT) else Result.success(info)
    }

    /** The router's ssid and password (cmd 1) as the module reads them; null once written. */
    internal open suspend fun writeWiFiCredentials(request: ConfigureNetworkRequestCommand, ssid: String, password: String): Throwable? =
        writeCommand(request)

    override fun stopProvideWiFiCredentials(): Result<Unit> {
        // Only the stored run is cancelled. The call returns success even when nothing is running,
        // and a caller awaiting the run gets a CancellationException.
        provideWiFiCredentialsJob?.cancel()
        return Result.success(Unit)
    }
}
