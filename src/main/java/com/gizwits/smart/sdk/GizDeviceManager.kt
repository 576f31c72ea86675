/*
 * Keeps one cached device object per MAC and product key, created on request while the SDK is
 * registered and torn down all together on deregister. initialize must run before registerDevice,
 * because each new device is given managerJob.
 */
package com.gizwits.smart.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.util.Locale

internal object GizDeviceManager {
    private lateinit var managerJob: Job

    private lateinit var managerScope: CoroutineScope

    private val deviceCacheMap: MutableMap<String, GizDeviceImpl> = mutableMapOf()

    internal fun initialize(parentJob: Job) {
        // A SupervisorJob, so one failing child does not cancel the other children of this job.
        managerJob = SupervisorJob(parentJob)
        managerScope = CoroutineScope(managerJob)
    }

    @Synchronized
    internal fun deregister() {
        deviceCacheMap.forEach { (_, device) -> device.deregister() }
        deviceCacheMap.clear()
    }

    @Synchronized
    fun registerDevice(
        productKey: String,
        mac: String,
        isValidateProductKey: Boolean = true
    ): GizDeviceImpl? {
        if (!GizSDKManagerImpl.isRegistered()) return null
        if (isValidateProductKey) {
            if (!GizSDKManagerImpl.isValidProductKey(productKey)) return null
        }
        val upperMac = mac.uppercase(Locale.ROOT)
        // The uppercased MAC comes first. For example, mac "a1b2" with productKey "pk" gives
        // "A1B2pk", so getRegisteredDevice only finds ids built in this same form.
        val key = upperMac + productKey
        return deviceCacheMap[key] ?: GizDeviceImpl(
            managerJob,
            key,
            productKey, upperMac
        ).also {
            deviceCacheMap[key] = it
        }
    }

    @Synchronized
    fun getRegisteredDevice(id: String): GizDeviceImpl? {
        if (!GizSDKManagerImpl.isRegistered()) return null
        return deviceCacheMap[id]
    }

    private fun hash(vararg params: Any?): Int {
        return params.fold(0) { acc, any -> acc + (any?.hashCode() ?: 0) }
    }
}
