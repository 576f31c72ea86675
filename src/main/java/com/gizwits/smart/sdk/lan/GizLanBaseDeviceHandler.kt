/*
 * Keeps a LAN TCP link to a device module and tracks whether the module is reachable and logged
 * in. Each discovery report passed to onUpdateModuleProfile sets the profile, the discovery time
 * and the address to connect to. A derived status flow reports the module as online while the last
 * discovery is under five seconds old. connectAsync launches one job that waits for a profile,
 * runs a socket loop that reconnects on its own, and authenticates whenever status is ONLINE and a
 * socket is open. writeData sends bytes through the socket's current write channel, and disConnect
 * cancels the job, whose finally blocks clear the flags.
 */
package com.gizwits.smart.sdk.lan

import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.common.GizLanModuleProfile
import com.gizwits.smart.sdk.common.combineTransformLatest
import com.gizwits.smart.sdk.common.waitUntil
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.core.capacity.LanCapability
import com.gizwits.smart.sdk.core.module.GizBaseDeviceHandler
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAProgressData
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn

internal class GizLanBaseDeviceHandler(
    associatedDevice: GizDeviceImpl
) : GizBaseDeviceHandler(associatedDevice), LanCapability {

    companion object {
        /**
         * Every socket attempt in connectToDevice connects to this port at the address of the
         * latest profile.
         */
        internal const val DEVICE_SERVICE_PORT = 12416

        // 局域网发现信息的有效时长
        private const val LAN_LIVE_THRESHOLD_IN_MILLIS: Long = 5 * 1000
    }

    /**
     * Replaced by each connectAsync launch and cancelled by disConnect.
     */
    private var connectModuleJob: Job? = null

    /**
     * Set by the socket loop on each successful connect and cleared in its finally block, so
     * writeData sees null while no socket is open.
     */
    internal var serviceSocket: Socket? = null
    internal var sendChannel: ByteWriteChannel? = null

    /**
     * Null until the first onUpdateModuleProfile, and connectAsync waits for it to become non-null
     * before opening any socket.
     */
    internal val moduleProfileStream = MutableStateFlow<GizLanModuleProfile?>(null)

    /**
     * Epoch millis of the last discovery; null makes the derived status OFFLINE.
     */
    private val discoverTimeStream = MutableStateFlow<Long?>(null)
    /**
     * Changes only when a differing profile arrives, and a new value restarts the socket loop
     * through collectLatest.
     */
    private val connectionConfigStream = MutableStateFlow<ConnectionConfig?>(null)
    /**
     * True only while a socket is open; it gates both authentication and writeData.
     */
    private val isServiceAvailableStream = MutableStateFlow(false)

    private val moduleCapacityStatusStream: StateFlow<CapacityStatus> =
        createModuleCapacityStatusStream(discoverTimeStream, isModuleLoginStream)

    /**
     * Starts the connection, then polls the login flag every 100 ms until CONNECT_TIMEOUT. On
     * timeout the background job keeps running, and only the result is a failure.
     */
    override suspend fun connect(): Result<Unit> {
        connectAsync()
        if (isModuleLoginStream.value) {
            return Result.success(Unit)
        }
        try {
            // 设定连接超时时间
            withTimeout(CONNECT_TIMEOUT) {
                while (!isModuleLoginStream.value) {
                    delay(100)
                }
            }
        } catch (timeout: TimeoutCancellationException) {
            return Result.failure(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
        }
        return Result.success(Unit)
    }

    @Synchronized
    override fun connectAsync() {
        // The flag stays true from the end of this method until disConnect, so repeated calls do
        // nothing even while login is still pending.
        if (isConnectToModuleStream.value) {
            // 已连接成功或者连接等待中
            return
        }
        val lastConnectModuleJob = connectModuleJob
        connectModuleJob = moduleScope.launch(Dispatchers.Main) {
            try {
                // Joining lets the old job's finally blocks reset the flags before this job starts
                // setting them.
                lastConnectModuleJob?.cancelAndJoin()

                // 等待设备信息订阅成功
                waitUntil(moduleProfileStream) { it != null }

                connectToDevice(this)
                // Because the latest value wins, a new status or availability value cancels an
                // unfinished authentication loop. After login the status becomes
                // ONLINE_CONTROLLABLE, which fails the ONLINE check, so authentication repeats
                // only when the status falls back to ONLINE.
                combineTransformLatest<CapacityStatus, Boolean, Unit>(
                    subscribeStatus(), isServiceAvailableStream,
                ) { status, isServiceAvailable ->
                    if (status != CapacityStatus.ONLINE || !isServiceAvailable) return@combineTransformLatest
                    if (!currentCoroutineContext().isActive) return@combineTransformLatest
                    // 进行设备认证步骤
                    while (authentication().getOrNull() != true) {
                        delay(500)
                        if (!currentCoroutineContext().isActive) return@combineTransformLatest
                    }
                    isModuleLoginStream.value = true
                }.collect()
            } finally {
                // Runs when disConnect cancels the job, so login and availability never stay true
                // after disconnecting.
                isModuleLoginStream.value = false
                isServiceAvailableStream.value = false
            }
        }
        // Set on the caller's thread right after launch, so the check above blocks a second launch
        // at once.
        isConnectToModuleStream.value = true
    }

    /**
     * The job is a child of the given scope, so cancelling connectModuleJob also stops the socket
     * loop.
     */
    internal fun connectToDevice(scope: CoroutineScope): Job {
        return scope.launch(Dispatchers.IO) {
            val selectorManager = SelectorManager(Dispatchers.IO)
            // The selector lives as long as this job and is closed when it completes or is
            // cancelled.
            coroutineContext.job.invokeOnCompletion { selectorManager.close() }
            val socketBuilder = aSocket(selectorManager).tcp()
            connectionConfigStream
                .filterNotNull()
                .collectLatest {
                    // Each pass connects, reads until the stream ends or fails, cleans up and
                    // waits one second before retrying. A new address cancels the pass and starts
                    // over.
                    while (currentCoroutineContext().isActive) {
                        try {
                            val clientSocket = socketBuilder.connect(it.address, DEVICE_SERVICE_PORT)
                            serviceSocket = clientSocket
                            val receiveChannel = clientSocket.openReadChannel()
                            val buffer = ByteArray(1024)
                            val writeChannel = clientSocket.openWriteChannel(autoFlush = true)
                            sendChannel = writeChannel
                            // 收到连接
                            isServiceAvailableStream.value = true
                            while (currentCoroutineContext().isActive) {
                                val dataSize = receiveChannel.readAvailable(buffer)
                                // A count of zero or less ends the read loop and leads to a
                                // reconnect.
                                if (dataSize <= 0) break
                                // The buffer is reused on the next read, so only a copy of the
                                // filled part is passed on.
                                onReceiveData(buffer.copyOf(dataSize))
                            }
                        } catch (cancellationException: CancellationException) {
                            // 取消连接
                            throw cancellationException
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                        } finally {
                            // Cleanup must still run while the coroutine is being cancelled.
                            // Clearing login forces a new authentication once the next socket
                            // opens.
                            withContext(NonCancellable) {
                                sendChannel = null
                                serviceSocket?.close()
                                isModuleLoginStream.value = false
                                isServiceAvailableStream.value = false
                            }
                        }

                        // 连接失败之后等待 1 秒再重新连接
                        delay(1000)
                    }
                }
        }
    }

    override suspend fun disConnect(): Result<Unit> {
        if (!isConnectToModuleStream.value) {
            return Result.success(Unit)
        }
        // Cancels without waiting, so the flags are reset later by the job's finally blocks.
        connectModuleJob?.cancel()

        // The derived status will show ONLINE for up to five seconds after this call unless a new
        // discovery arrives.
        discoverTimeStream.value = System.currentTimeMillis()
        isConnectToModuleStream.value = false
        return Result.success(Unit)
    }

    internal fun subscribeModuleConnectionState(): StateFlow<Boolean> {
        return isConnectToModuleStream.asStateFlow()
    }

    /**
     * Returns null on success and an exception value on failure. Cancellation during the write is
     * thrown as a control failure instead of being returned.
     */
    override suspend fun writeData(data: ByteArray): GizCtrlException? {
        val sendChannel = this.sendChannel
        if (!isServiceAvailableStream.value || sendChannel == null) {
            return GizCtrlException.GIZ_SDK_DEVICE_NOT_SUBSCRIBED
        }
        runCatching {
            withContext(Dispatchers.IO) {
                sendChannel.writeFully(data)
            }
        }.onFailure { error ->
            if (error is CancellationException) {
                throw GizCtrlException.GIZ_SDK_DEVICE_CONTROL_FAILED
            }
            // Other failures are returned, keeping the type when it is already a GizCtrlException.
            return error as? GizCtrlException ?: GizCtrlException.GIZ_SDK_DEVICE_CONTROL_FAILED
        }
        return null
    }

    override val moduleProfile: GizLanModuleProfile?
        get() = moduleProfileStream.value

    override fun subscribeStatus(): StateFlow<CapacityStatus> {
        return moduleCapacityStatusStream
    }

    override suspend fun startUpgrade(
        firmwareType: GizOTAFirmwareType,
        processHandler: (OTAProgressData) -> Unit
    ): Result<Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun cancelUpgrade(): Result<Unit> {
        TODO("Not yet implemented")
    }

    override fun subscribeModuleProfile(): StateFlow<GizLanModuleProfile?> {
        return moduleProfileStream.asStateFlow()
    }

    override fun deregister() {
        // Runs disConnect on a new scope without waiting, so deregister returns before the job is
        // cancelled.
        CoroutineScope(Dispatchers.Main).launch {
            disConnect()
        }
    }

    private fun createModuleCapacityStatusStream(
        discoverTimeStream: Flow<Long?>,
        isModuleLoginStream: Flow<Boolean>
    ): StateFlow<CapacityStatus> {
        // Replay of one gives combine an initial value, and each later emission forces the age to
        // be computed again.
        val tickFlow = MutableSharedFlow<Unit>(1)
        tickFlow.tryEmit(Unit)

        return combineTransformLatest(discoverTimeStream, isModuleLoginStream, tickFlow) { discoverTime, isModuleLogin, _ ->
            if (discoverTime == null) {
                emit(CapacityStatus.OFFLINE)
                return@combineTransformLatest
            }
            // For example, a discovery 2000 ms old gives ONLINE, then waits 3000 ms and ticks; the
            // age is then 5000 ms, which is not under the threshold, so the status becomes
            // OFFLINE.
            val age = System.currentTimeMillis() - discoverTime
            if (age < LAN_LIVE_THRESHOLD_IN_MILLIS) {
                if (isModuleLogin) {
                    emit(CapacityStatus.ONLINE_CONTROLLABLE)
                } else {
                    emit(CapacityStatus.ONLINE)
                }
            } else {
                emit(CapacityStatus.OFFLINE)
                // 已离线, 等待新的发现时间再重新计算
                return@combineTransformLatest
            }
            delay(LAN_LIVE_THRESHOLD_IN_MILLIS - age)
            tickFlow.emit(Unit)
        }.distinctUntilChanged().stateIn(moduleScope, SharingStarted.WhileSubscribed(0), CapacityStatus.OFFLINE)
    }

    internal fun onUpdateModuleProfile(gizLanModuleProfile: GizLanModuleProfile) {
        // The discovery time is always refreshed, but the profile and address change only when
        // isSame fails, so repeated broadcasts do not restart the socket.
        discoverTimeStream.value = gizLanModuleProfile.date.time
        if (!gizLanModuleProfile.isSame(moduleProfileStream.value)) {
            moduleProfileStream.value = gizLanModuleProfile
            connectionConfigStream.value = ConnectionConfig(gizLanModuleProfile.address)
        }
    }

}
