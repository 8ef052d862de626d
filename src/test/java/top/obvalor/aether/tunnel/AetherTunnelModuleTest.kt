/*
 * Checks what AetherTunnelModule's promises settle with under Robolectric, with the test playing
 * Android's part by hand. connect either starts the permission activity or, when prepare gives
 * null, starts AetherVpnService straight away. It settles only after the test builds the service
 * from that started intent. disconnect and status work from the service's static connected and
 * error state, which is why each test resets it first.
 */
package top.obvalor.aether.tunnel

import android.app.Activity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class AetherTunnelModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()
    private val ctx = ReactApplicationContext(app)
    /**
     * Taken through the package, so the module's registration is exercised too.
     */
    private val module = AetherTunnelPackage().createNativeModules(ctx)[0] as AetherTunnelModule
    /**
     * Collects each promise's outcome in order: resolved maps, or "code/message" strings for
     * rejections.
     */
    private val q = LinkedBlockingQueue<Any>()
    /**
     * A loopback UDP socket that only gives the config a live endpoint port.
     */
    private val peer = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private val conf = "[Peer]\nEndpoint = 127.0.0.1:${peer.localPort}\n"

    /**
     * The service's static state outlives a test. onHostResume gives the module a current activity
     * to start the permission request from.
     */
    @Before fun setUp() { AetherVpnService.resetState(); ctx.onHostResume(activity) }

    /**
     * Takes the intent the module last started, as Android would deliver it. The module must have
     * started one first.
     */
    private fun startService() =
        Robolectric.buildService(AetherVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /**
     * status must settle synchronously; poll() does not wait, and !! fails the test otherwise.
     */
    private fun status(): Any { module.status(settled(q)); return q.poll()!! }

    @Test fun connectsWithThePermissionGranted() {
        // A null prepare result means the permission is already held, so no activity is started.
        ShadowVpnService.setPrepareResult(null)
        module.connect(conf, settled(q))
        startService()
        assertEquals(JavaOnlyMap.of("connected", true), q.poll(25, SECONDS))
        assertEquals(JavaOnlyMap.of("connected", true, "error", ""), status())
    }

    @Test fun asksForThePermission() {
        module.connect(conf, settled(q))
        // The module's request code for the permission activity; the result is routed back by the
        // same code.
        assertEquals(7114, shadowOf(activity).nextStartedActivityForResult.requestCode)
        ctx.onActivityResult(activity, 7114, Activity.RESULT_OK, null)
        startService()
        assertEquals(JavaOnlyMap.of("connected", true), q.poll(25, SECONDS))

        module.connect(conf, settled(q))
        // Only one "vpn/denied" arrives, so a second result for the same request is ignored. The
        // first connect's result was already polled away.
        repeat(2) { ctx.onActivityResult(activity, 7114, Activity.RESULT_CANCELED, null) }
        assertEquals(listOf("vpn/denied"), q.toList())
    }

    @Test fun rejectsWithoutAnActivity() {
        // With the host destroyed there is no current activity, so connect rejects at once.
        ctx.onHostDestroy()
        module.connect(conf, settled(q))
        assertEquals("vpn/no-activity", q.poll())
    }

    @Test fun rejectsWithTheServiceError() {
        ShadowVpnService.setPrepareResult(null)
        // An Interface with no Peer fails inside the service, and the module passes that on as
        // "vpn/engine".
        module.connect("[Interface]\nAddress = 10.0.0.9\n", settled(q))
        startService()
        assertEquals("vpn/engine", q.poll(25, SECONDS))
    }

    @Test fun disconnects() {
        // Set by hand, so disconnect is checked without any running service.
        AetherVpnService.connected = true
        module.disconnect(settled(q))
        assertEquals(JavaOnlyMap.of("connected", false), q.poll())
        assertEquals(AetherVpnService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
        assertEquals(JavaOnlyMap.of("connected", false, "error", ""), status())
    }
}
