// Stand-in for React Native's native maps: Arguments.createMap() builds a WritableNativeMap, which
// needs the Android-only libreactnativejni; this shadow gives RN's own JavaOnlyMap instead.
package top.obvalor.aether.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}
