// Stand-in for the TUN device (Robolectric shadows). VpnService.Builder's String overloads record
// what the service asks for, and establish() gives a real descriptor (a temporary file; no packets
// flow). ParcelFileDescriptor.fromSocket gives the socket's own descriptor number. The last tun
// built stays in ShadowVpnBuilder.lastTun for the Qt UI stand-in and the tests.
package com.kb12.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.net.Socket
import java.net.SocketImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

data class Tun(val addresses: List<String>, val routes: List<String>, val dnsServers: List<String>, val mtu: Int) {
    override fun toString() =
        "tun: address ${addresses.joinToString()}; route ${routes.joinToString()}; " +
            "dns ${dnsServers.joinToString()}; mtu $mtu"
}

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    companion object {
        @Volatile
        @JvmStatic
        var lastTun: Tun? = null
    }

    @RealObject
    private lateinit var builder: VpnService.Builder
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()
    private var mtu = 0

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return builder
    }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        this.mtu = mtu
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        lastTun = Tun(addresses.toList(), routes.toList(), dnsServers.toList(), mtu)
        val device = File.createTempFile("kb12-tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}

@Implements(ParcelFileDescriptor::class)
class ShadowSocketDescriptor : ShadowParcelFileDescriptor() {
    companion object {
        /** A descriptor whose getFd is the socket's; closing it leaves the socket open, as a dup would. */
        @Implementation
        @JvmStatic
        fun fromSocket(socket: Socket): ParcelFileDescriptor {
            val impl = ReflectionHelpers.getField<SocketImpl>(socket, "impl")
            val fd = ReflectionHelpers.callInstanceMethod<FileDescriptor>(SocketImpl::class.java, impl, "getFileDescriptor")
            val descriptor = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY)
            Shadow.extract<ShadowSocketDescriptor>(descriptor).socketFd = ReflectionHelpers.getField(fd, "fd")
            return descriptor
        }
    }

    private var socketFd = -1

    @Implementation
    override fun getFd(): Int = if (socketFd >= 0) socketFd else super.getFd()
}
