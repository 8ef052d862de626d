// Stand-in for the system's VPN tun device, as a Robolectric shadow of VpnService.Builder: the JVM
// lacks the InetAddress.parseNumericAddress that the String forms call, and no system VPN service
// stands behind establish().
package top.obvalor.aether.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    val addresses = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"; return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder { dnsServers += address; return builder }

    /**
     * Routes are dropped unchecked, where Android's Builder validates them.
     */
    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    /** A real open descriptor stands for the tun device; the builder it came from is kept in [last]. */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Never null here; Android's establish gives null when the app isn't prepared.
        last = this
        return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        @Volatile var last: ShadowTunBuilder? = null
    }
}
