/*
 * Runs the module end to end against a config file named by the config system property and prints
 * what each promise settled with. It also defines settled(), the Promise the tests share. It is
 * built from a reflective proxy that queues resolve's value, or a rejection's code and message
 * joined by "/".
 */
package top.obvalor.aether.tunnel

import android.app.Activity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What each promise settled with: the resolved value, or "code/message" for a rejection. */
fun settled(q: LinkedBlockingQueue<Any>) = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, a ->
    q.add(if (m.name == "resolve") a[0] else "${a[0]}/${a[1]}"); null
} as Promise

/**
 * The start: plays the hosts' part, React Native's and Android's, around the module and prints
 * what each call settled with. mvn test -Dtest=TunnelExample -Dconfig=<file>
 */
@RunWith(RobolectricTestRunner::class)
class TunnelExample {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val ctx = ReactApplicationContext(app).apply { onHostResume(activity) }
        // single picks the module by its React Native name and throws unless exactly one matches.
        val module = AetherTunnelPackage().createNativeModules(ctx).single { it.name == "AetherTunnel" } as AetherTunnelModule
        val q = LinkedBlockingQueue<Any>()

        // Needs -Dconfig; without it File gets a null path and throws.
        module.connect(File(System.getProperty("config")).readText(), settled(q))
        // The user grants the VPN permission; Android delivers the service's intents
        ctx.onActivityResult(activity, 7114, Activity.RESULT_OK, null)
        // Delivers the intent the module started after the permission result.
        val service = Robolectric.buildService(AetherVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // Waits up to 25 s; a timeout prints null.
        println("connect: " + q.poll(25, SECONDS))
        module.status(settled(q))
        println("status: " + q.poll())
        module.disconnect(settled(q))
        println("disconnect: " + q.poll())
        // The disconnect intent the module started goes to the same service as startId 2 before
        // status is read again.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        module.status(settled(q))
        println("status: " + q.poll())
    }
}
