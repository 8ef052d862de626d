/*
 * Hands React Native one native module, a new AetherTunnelModule built on the given context for
 * each call, and an empty list of view managers.
 */
package top.obvalor.aether.tunnel

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers AetherTunnelModule with React Native; the app lists this package among its packages.
 */
class AetherTunnelPackage : ReactPackage {
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
        listOf(AetherTunnelModule(ctx))

    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
