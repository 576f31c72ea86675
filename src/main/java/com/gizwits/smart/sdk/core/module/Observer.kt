/*
 * Callback that GizConfigNotificationCenter invokes with the posted name and optional payload.
 */
package com.gizwits.smart.sdk.core.module

interface Observer{

    fun onNotification(name: String, data: Any?)

}
