/*
 * An androidx.startup initializer that first starts the MQTT service under the SDK's root job,
 * then initializes the module factory with the context. It declares GizSDKInitializer as a
 * dependency, so the startup library runs that initializer before this one.
 */
package com.gizwits.smart.sdk.mqtt

import android.content.Context

import androidx.startup.Initializer

import com.gizwits.smart.sdk.GizSDKInitializer
import com.gizwits.smart.sdk.GizSDKManagerImpl

class GizSDKMqttInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        MqttServiceManager.initialize(GizSDKManagerImpl.rootJob)
        GizMqttModuleFactory.initialize(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            GizSDKInitializer::class.java
        )
    }
}
