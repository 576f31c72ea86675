// Stand-in for the phone's Wi-Fi network (a Robolectric shadow of WifiManager): unless a test sets
// other DHCP info, the app is on the loopback network (127.0.0.1, netmask 255.255.255.255), so LAN
// discovery's broadcast address is 127.0.0.1 and nothing is ever broadcast.
package standin.wifi

import android.net.DhcpInfo
import android.net.wifi.WifiManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiManager

@Implements(WifiManager::class)
class LoopbackWifiManager : ShadowWifiManager() {
    @Implementation
    override fun getDhcpInfo(): DhcpInfo = super.getDhcpInfo() ?: DhcpInfo().apply {
        ipAddress = 0x0100007F
        netmask = -1
    }
}
