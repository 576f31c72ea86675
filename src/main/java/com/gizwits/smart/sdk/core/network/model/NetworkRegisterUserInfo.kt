/*
 * Declares a public interface with no members, usable only as a type marker.
 */
package com.gizwits.smart.sdk.core.network.model

interface NetworkRegisterUserInfo
