/*
 * Has androidx.startup pass the application context to the LAN module, only after
 * GizSDKInitializer has run.
 */
package com.gizwits.smart.sdk.lan

import android.content.Context
import androidx.startup.Initializer
import com.gizwits.smart.sdk.GizSDKInitializer

class GizSDKLanInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        GizLanModuleFactory.initialize(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(GizSDKInitializer::class.java)
}
