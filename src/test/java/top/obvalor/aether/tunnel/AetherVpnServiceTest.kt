/*
 * Drives AetherVpnService directly through its start intents and watches the real UDP packets its
 * engine sends to loopback sockets acting as peers. The config travels in EXTRA_CONFIG.
 * ShadowTunBuilder records the addresses and DNS servers put on the tun, and the static connected
 * and lastError fields carry the outcome. A failure shows as the service stopping itself and
 * leaving the foreground, then is matched by lastError's prefix.
 */
package top.obvalor.aether.tunnel

import android.content.Intent
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.obvalor.aether.stubs.ShadowTunBuilder

@RunWith(RobolectricTestRunner::class)
class AetherVpnServiceTest {
    /**
     * The 10 s receive timeout makes a test fail rather than hang when the engine never sends.
     */
    private val peer = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 10000 }
    private val conf = "[Peer]\nEndpoint = localhost:${peer.localPort}\n"

    @Before fun reset() = AetherVpnService.resetState()

    private fun intent(action: String) =
        Intent(RuntimeEnvironment.getApplication(), AetherVpnService::class.java).setAction(action)

    /**
     * A null config leaves the extra out, which the service answers with its default interface.
     */
    private fun connect(config: String?) = Robolectric.buildService(AetherVpnService::class.java,
        intent(AetherVpnService.ACTION_CONNECT).apply { if (config != null) putExtra(AetherVpnService.EXTRA_CONFIG, config) })
        .create().startCommand(0, 1)

    /** Starts the service on a config that fails; returns the tun that it built, if any. */
    private fun fails(config: String?, error: String = "engine"): ShadowTunBuilder? {
        // Cleared so a config that fails before establish() yields null, not an earlier builder.
        ShadowTunBuilder.last = null
        val s = shadowOf(connect(config).get())
        // Waits up to about 10 s (501 × 20 ms), since the service stops itself some time after
        // startCommand returns.
        for (i in 0..500) if (!s.isStoppedBySelf) Thread.sleep(20)
        assertTrue(s.isStoppedBySelf && s.isForegroundStopped)
        assertTrue(AetherVpnService.lastError, AetherVpnService.lastError.startsWith(error))
        assertFalse(AetherVpnService.connected)
        return ShadowTunBuilder.last
    }

    /** Receives until the engine falls silent; returns how long that took. */
    private fun silence(s: DatagramSocket): Long {
        val start = System.currentTimeMillis()
        // 1.5 s with no packet counts as silence; the returned time includes that last wait.
        s.soTimeout = 1500
        try { while (true) s.receive(DatagramPacket(ByteArray(64), 64)) } catch (_: SocketTimeoutException) {}
        return System.currentTimeMillis() - start
    }

    @Test fun bringsTheTunnelUpAndWaitsForTheHandshake() {
        val start = System.currentTimeMillis()
        val s = shadowOf(connect("[Interface]\nAddress = 10.9.0.4/32\nDNS = 9.9.9.9\n$conf").get())
        assertEquals(7, s.lastForegroundNotificationId)
        assertEquals("aether_vpn", s.lastForegroundNotification.channelId)
        val p = DatagramPacket(ByteArray(64), 64)
        // Blocks for the engine's first packet; the builder's recorded address and DNS are read
        // after it.
        peer.receive(p)
        assertEquals(listOf("10.9.0.4/32"), ShadowTunBuilder.last!!.addresses)
        assertEquals(listOf("9.9.9.9"), ShadowTunBuilder.last!!.dnsServers)
        // Four bytes sent back to the packet's source address serve as the peer's answer.
        peer.send(DatagramPacket(ByteArray(4), 4, p.socketAddress))
        // The answer ends the 15 s handshake wait early: the engine falls silent
        silence(peer)
        // Under 10 s in all, short of the 15 s wait, shows the answer cut the wait short.
        assertTrue(System.currentTimeMillis() - start < 10000)
        assertTrue(AetherVpnService.connected)
    }

    @Test fun readsTheFirstInterfaceEntries() {
        val t = fails("# c\n[INTERFACE]\naddress = 10.1.2.3/24, fd00::2/64\n\ndns = 9.9.9.9,1.0.0.1\n[Peer]\nDNS = 8.8.8.8\n")!!
        assertEquals(listOf("10.1.2.3/32") to listOf("9.9.9.9"), t.addresses to t.dnsServers)
        val d = fails(null)!!
        assertEquals(listOf("10.8.0.2/32") to listOf("1.1.1.1"), d.addresses to d.dnsServers)
    }

    @Test fun aFailureStopsTheService() {
        // An unresolvable endpoint fails before any tun is built, so no builder is recorded and
        // lastError starts with the host name.
        assertEquals(null, fails("[Peer]\nEndpoint = nohost.invalid:51820\n", "nohost.invalid"))
        fails("[Interface]\nAddress = 10.0.0.9\n")
    }

    @Test fun disconnectTakesTheTunnelDown() {
        val c = connect(conf)
        peer.receive(DatagramPacket(ByteArray(64), 64))
        // A second connect turns the first engine off
        val next = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 10000 }
        // The same service instance gets a second connect, startId 2, aimed at a new peer.
        c.withIntent(intent(AetherVpnService.ACTION_CONNECT)
            .putExtra(AetherVpnService.EXTRA_CONFIG, "[Peer]\nEndpoint = localhost:${next.localPort}\n")).startCommand(0, 2)
        next.receive(DatagramPacket(ByteArray(64), 64))
        // The old peer going quiet within 5 s shows the first engine was stopped.
        assertTrue(silence(peer) < 5000)
        assertTrue(AetherVpnService.connected)
        c.withIntent(intent(AetherVpnService.ACTION_DISCONNECT)).startCommand(0, 3)
        // Read straight after startCommand, so disconnect clears connected before it returns.
        assertFalse(AetherVpnService.connected)
        assertTrue(shadowOf(c.get()).isForegroundStopped && shadowOf(c.get()).isStoppedBySelf)
    }

    @Test fun connectsToAnIpv6Endpoint() {
        val v6 = DatagramSocket(0, InetAddress.getByName("::1")).apply { soTimeout = 10000 }
        // The bracketed form lets the service split an IPv6 host from its port.
        connect("[Peer]\nEndpoint = [::1]:${v6.localPort}\n")
        v6.receive(DatagramPacket(ByteArray(64), 64))
    }
}
