/*
 * Runs the tunnel as a foreground VpnService, driven by connect and disconnect intents. A connect
 * starts a worker thread that rewrites the config's peer endpoint to an IP address and reads the
 * interface address and DNS server. It then establishes the tun interface, hands its descriptor to
 * the native engine and waits for a handshake. Results go to other components only through the
 * companion's volatile flags. The gate lock guarantees that the engine handle is turned off at
 * most once, whether the worker thread or a disconnect reaches it first.
 */
package top.obvalor.aether.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import java.net.InetAddress
import top.obvalor.aether.R

class AetherVpnService : VpnService() {

    private var tun: ParcelFileDescriptor? = null
    /**
     * Holds -1 when no engine is running; otherwise it is the handle returned by AwgNative.turnOn,
     * and it is read and written only under gate.
     */
    private var handle: Int = -1
    private val gate = Any()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart by the system delivers a null intent, which matches neither action, so
        // the service returns START_NOT_STICKY and does not bring the tunnel back up.
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                stopRequested = true
                teardown()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_CONNECT -> {
                // A missing config becomes an empty string; parseInterface then falls back to its
                // defaults.
                val conf = intent.getStringExtra(EXTRA_CONFIG) ?: ""
                stopRequested = false
                // This must run promptly after startForegroundService, so it is called here on the
                // main thread, before the worker thread starts.
                startForeground(NOTIF_ID, notification())
                // bringUp blocks on name resolution, the engine start and the handshake wait, so
                // it runs off the main thread.
                Thread { bringUp(conf) }.start()
                return START_STICKY
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        teardown()
        super.onDestroy()
    }

    private fun bringUp(raw: String) {
        lastError = ""
        connected = false
        try {
            val conf = resolveEndpoint(raw)
            val iface = parseInterface(conf)

            val b = Builder()
                .setSession("Aether")
                .setMtu(1420)
                .addAddress(iface.address, 32)
                .addDnsServer(iface.dns)
                .addRoute("0.0.0.0", 0)
                .setBlocking(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)
            // Excludes this app's own traffic from the tunnel; a failure here is ignored and the
            // tunnel is set up anyway.
            try { b.addDisallowedApplication(packageName) } catch (_: Exception) {}

            val pfd = b.establish() ?: throw IllegalStateException("tun")
            // The native engine takes ownership of the tun descriptor
            val fd = pfd.detachFd()
            tun = null

            val h = AwgNative.turnOn(fd, conf)
            // A negative handle is treated as a failed start and reported through lastError as
            // "engine".
            if (h < 0) throw IllegalStateException("engine")
            // Written under gate, so teardown sees either -1 or a live handle and turns it off at
            // most once; a previous session is taken down first (gate is reentrant).
            synchronized(gate) {
                // A disconnect arrived while the engine was starting
                if (stopRequested) { try { AwgNative.turnOff(h) } catch (_: Throwable) {}; return }
                teardown()
                handle = h
            }

            // Keep the engine's own sockets outside the tunnel
            protectSock(AwgNative.socketV4(h))
            protectSock(AwgNative.socketV6(h))

            connected = true

            // The handshake is checked about every 400 ms for up to 15000 ms, or until a stop is
            // requested. If no handshake arrives in that time, the method returns with the engine
            // still running and connected still true.
            val deadline = System.currentTimeMillis() + 15000
            while (System.currentTimeMillis() < deadline && !stopRequested) {
                if (AwgNative.handshake(h) == 1) return
                Thread.sleep(400)
            }
        } catch (e: Exception) {
            // An exception without a message is reported as "error", so lastError is never left
            // empty after a failure and the polling module always sees it.
            lastError = e.message ?: "error"
            teardown()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun protectSock(fd: Int) {
        // A negative descriptor stands for a socket the engine did not open, so it is skipped.
        if (fd >= 0) protect(fd)
    }

    private fun teardown() {
        // The flag is cleared first, so status reports the tunnel as down even while the engine is
        // still being turned off.
        connected = false
        synchronized(gate) {
            if (handle >= 0) {
                try { AwgNative.turnOff(handle) } catch (_: Throwable) {}
                handle = -1
            }
        }
        try { tun?.close() } catch (_: Throwable) {}
        tun = null
    }

    private fun notification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only on Android O and later; builds for older versions skip
        // creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Aether", NotificationManager.IMPORTANCE_LOW))
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Aether").setContentText("VPN").setOngoing(true).build()
    }

    private data class Iface(val address: String, val dns: String)

    // Reads the first Address and DNS entries of the [Interface] section
    private fun parseInterface(conf: String): Iface {
        /**
         * These defaults are kept when the config has no matching entries, including when the
         * config is empty.
         */
        var addr = "10.8.0.2"
        var dns = "1.1.1.1"
        var section = ""
        for (line in conf.lineSequence()) {
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("#")) continue
            // Section headers are lowercased, so "[Interface]" and "[INTERFACE]" both match; keys
            // are also compared case-insensitively.
            if (t.startsWith("[")) { section = t.lowercase(); continue }
            val eq = t.split("=", limit = 2)
            if (eq.size != 2) continue
            val k = eq[0].trim(); val v = eq[1].trim()
            if (section == "[interface]" && k.equals("Address", true)) {
                addr = v.split(",")[0].trim().split("/")[0].trim()
            }
            if (section == "[interface]" && k.equals("DNS", true)) {
                dns = v.split(",")[0].trim()
            }
        }
        return Iface(addr, dns)
    }

    // Replaces the [Peer] Endpoint host with its resolved IP address
    private fun resolveEndpoint(conf: String): String {
        val out = StringBuilder()
        var section = ""
        for (line in conf.lineSequence()) {
            val t = line.trim()
            // Unlike parseInterface, this keeps every line, blank lines and comments included, and
            // rewrites only Endpoint lines in the peer section.
            if (t.startsWith("[")) section = t.lowercase()
            if (section == "[peer]" && t.startsWith("Endpoint", true)) {
                val v = t.substringAfter("=").trim()
                val host: String
                val port: String
                // A bracketed value such as "[v6]:51820" gives the host "v6" and the port "51820".
                // An unbracketed value is split at its last colon, so "name:51820" gives "name"
                // and "51820".
                if (v.startsWith("[")) {
                    host = v.substringAfter("[").substringBefore("]")
                    port = v.substringAfter("]:")
                } else {
                    host = v.substringBeforeLast(":")
                    port = v.substringAfterLast(":")
                }
                // An unresolvable host throws UnknownHostException, which bringUp reports as
                // lastError.
                // An IPv6 address goes back in brackets
                val ip = (InetAddress.getByName(host).hostAddress ?: host).let { if (":" in it) "[$it]" else it }
                out.append("Endpoint = ").append(ip).append(":").append(port).append('\n')
            } else {
                out.append(line).append('\n')
            }
        }
        return out.toString()
    }

    companion object {
        const val ACTION_CONNECT = "top.obvalor.aether.CONNECT"
        const val ACTION_DISCONNECT = "top.obvalor.aether.DISCONNECT"
        const val EXTRA_CONFIG = "config"
        private const val CHANNEL = "aether_vpn"
        private const val NOTIF_ID = 7

        /**
         * These flags are written on the worker thread and read by the module's polling thread, so
         * they are volatile to keep each thread's reads current.
         */
        @Volatile var connected = false
        @Volatile var lastError = ""
        @Volatile var stopRequested = false

        fun resetState() {
            connected = false
            lastError = ""
            stopRequested = false
        }
    }
}
