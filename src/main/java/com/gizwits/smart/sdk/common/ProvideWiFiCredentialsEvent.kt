/*
 * Lists the progress events that provideWiFiCredentials reports through its processHandler. Only
 * the router-connect result carries data, as a code and a message.
 */
package com.gizwits.smart.sdk.common

sealed class ProvideWiFiCredentialsEvent {
    object GIZ_CONFIG_SEND_SUCCESS : ProvideWiFiCredentialsEvent()
    object GIZ_CONFIG_RECV_SUCCESS : ProvideWiFiCredentialsEvent()
    data class GIZ_ROUTER_CONNECT_RESULT(val code: Int, val message: String) :
        ProvideWiFiCredentialsEvent()

    object GIZ_CONNECT_SUCCESS : ProvideWiFiCredentialsEvent()
    object GIZ_CONFIG_SUCCESS : ProvideWiFiCredentialsEvent()
}
