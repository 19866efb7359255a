/*
 * STAND-IN for the device's TUN: Robolectric's VpnService.Builder.establish() yields no
 * descriptor. This shadow returns a real one (opened on /dev/null), so the service's code builds,
 * passes on and closes a genuine ParcelFileDescriptor. No packets flow through it.
 */
package cloud.raldaza.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}
