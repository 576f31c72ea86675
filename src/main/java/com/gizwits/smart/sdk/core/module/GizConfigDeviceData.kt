/*
 * Marker interface with no members, internal to the module.
 */
package com.gizwits.smart.sdk.core.module

internal interface GizConfigDeviceData
