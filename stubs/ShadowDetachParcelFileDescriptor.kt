// Stand-in for ParcelFileDescriptor.detachFd(), which under Robolectric calls the missing
// FileDescriptor.getOwnerId$: a shadow that hands the number over and leaves the object without it.
package top.obvalor.aether.stubs

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowDetachParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int {
        val n = fd
        // The object lets go of the number, so neither closing nor collecting it closes the descriptor
        val d = fileDescriptor
        FileDescriptor::class.java.getDeclaredMethod("unregisterCleanup").apply { isAccessible = true }.invoke(d)
        FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.setInt(d, -1)
        close()
        return n
    }
}
