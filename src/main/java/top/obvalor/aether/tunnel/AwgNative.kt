/*
 * Kotlin bindings to the native tunnel engine; both libraries load on first use of the object.
 */
package top.obvalor.aether.tunnel

object AwgNative {
    init {
        System.loadLibrary("aetherawg")
        System.loadLibrary("aetherjni")
    }

    /**
     * Returns a handle that the other functions take; the service treats a negative value as
     * failure.
     */
    external fun turnOn(fd: Int, conf: String): Int
    external fun turnOff(id: Int)
    external fun handshake(id: Int): Int
    external fun socketV4(id: Int): Int
    external fun socketV6(id: Int): Int
}
