/*
 * An androidx.startup initializer that passes the context to GizBluetoothModuleFactory, only after
 * GizSDKInitializer, its declared dependency, has run.
 */
package com.gizwits.smart.sdk.bluetooth

import android.content.Context

import androidx.startup.Initializer

import com.gizwits.smart.sdk.GizSDKInitializer

internal class GizSDKBluetoothInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        GizBluetoothModuleFactory.initialize(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(GizSDKInitializer::class.java)
    }
}
