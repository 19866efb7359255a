/*
 * STAND-IN for the device's TUN: Robolectric's VpnService.Builder.establish() yields no
 * descriptor. This shadow returns a real one (opened on /dev/null), so the service's code builds,
 * passes on and closes a genuine ParcelFileDescriptor. No packets flow through it. Addresses,
 * routes and DNS servers are taken as given: the framework parses them with an Android-only
 * InetAddress call that the JVM lacks. Allowed and disallowed apps are recorded for the last TUN
 * built (the framework checks them through a package service Robolectric does not have).
 */
package cloud.raldaza.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowed += packageName }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        lastAllowed = allowed.toList()
        lastDisallowed = disallowed.toList()
        return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private val allowed = mutableListOf<String>()
    private val disallowed = mutableListOf<String>()

    companion object {
        @Volatile var lastAllowed: List<String> = emptyList()
        @Volatile var lastDisallowed: List<String> = emptyList()
    }
}
