/*
 * Bridges a JavaScript app to the VPN service that runs the tunnel, through three promise-based
 * calls: connect, disconnect and status. The module and the service share no references, only the
 * service's static connected, lastError and stopRequested flags. On connect it either asks the
 * user for VPN permission and resumes in onActivityResult, or starts the service straight away. In
 * both cases a background thread then polls the shared flags to settle the promise.
 */
package top.obvalor.aether.tunnel

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AetherTunnelModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx), ActivityEventListener {

    override fun getName() = "AetherTunnel"

    /**
     * Holds at most one connect call that is waiting on the permission dialog, together with its
     * config; both are cleared together in onActivityResult.
     */
    private var pendingPromise: Promise? = null
    private var pendingConfig: String? = null

    /**
     * Without this registration onActivityResult would never run, and a call waiting on the
     * permission dialog would never settle.
     */
    init { ctx.addActivityEventListener(this) }

    @ReactMethod
    fun connect(config: String, promise: Promise) {
        val activity = currentActivity
        // The permission dialog needs an Activity to start from, so connect fails at once when
        // none is in the foreground.
        if (activity == null) { promise.reject("vpn", "no-activity"); return }

        // VPN permission not yet granted: ask the user, continue in onActivityResult
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            // A call still waiting on the dialog is settled before it is replaced
            pendingPromise?.reject("vpn", "replaced")
            pendingConfig = config
            pendingPromise = promise
            activity.startActivityForResult(intent, REQ)
        } else {
            startService(config, promise)
        }
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        // The static flags are set before the intent is sent. A polling thread and a running
        // bringUp then see the stop at once, without waiting for the service to handle the intent.
        AetherVpnService.stopRequested = true
        AetherVpnService.connected = false
        val stop = Intent(ctx, AetherVpnService::class.java).setAction(AetherVpnService.ACTION_DISCONNECT)
        // Any failure to reach the service is ignored, and the promise still resolves as
        // disconnected.
        try { ctx.startService(stop) } catch (_: Throwable) {}
        val m = Arguments.createMap()
        m.putBoolean("connected", false)
        promise.resolve(m)
    }

    @ReactMethod
    fun status(promise: Promise) {
        val m = Arguments.createMap()
        m.putBoolean("connected", AetherVpnService.connected)
        // Holds the last failure message, or an empty string when none has been recorded since the
        // last reset.
        m.putString("error", AetherVpnService.lastError)
        promise.resolve(m)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQ) return
        // Both fields are read and cleared before acting, so a repeated result cannot settle the
        // same promise twice.
        val p = pendingPromise; val cfg = pendingConfig
        pendingPromise = null; pendingConfig = null
        if (p == null || cfg == null) return
        if (resultCode == Activity.RESULT_OK) startService(cfg, p)
        else p.reject("vpn", "denied")
    }

    override fun onNewIntent(intent: Intent) {}

    private fun startService(config: String, promise: Promise) {
        // Clears flags left by an earlier session, so a stale error or stop request cannot settle
        // the new promise.
        AetherVpnService.resetState()
        val intent = Intent(ctx, AetherVpnService::class.java)
            .setAction(AetherVpnService.ACTION_CONNECT)
            .putExtra(AetherVpnService.EXTRA_CONFIG, config)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            // On Android O and later a foreground-service start is required; the service meets it
            // by calling startForeground when it handles ACTION_CONNECT.
            ctx.startForegroundService(intent) else ctx.startService(intent)

        // Poll the service state until it connects, reports an error or the deadline passes
        Thread {
            // With a 20000 ms deadline and a 300 ms sleep, the flags are checked about 67 times
            // before the call gives up with "timeout".
            val deadline = System.currentTimeMillis() + 20000
            while (System.currentTimeMillis() < deadline) {
                // The service sets connected before the handshake is confirmed, so this resolves
                // once the engine is up and its sockets are protected.
                if (AetherVpnService.connected) {
                    val m = Arguments.createMap(); m.putBoolean("connected", true)
                    promise.resolve(m); return@Thread
                }
                if (AetherVpnService.lastError.isNotEmpty()) {
                    promise.reject("vpn", AetherVpnService.lastError); return@Thread
                }
                try { Thread.sleep(300) } catch (_: InterruptedException) {}
            }
            promise.reject("vpn", "timeout")
        }.start()
    }

    companion object { private const val REQ = 7114 }
}
