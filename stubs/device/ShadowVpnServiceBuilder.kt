// Stand-in for Android's TUN device, which Robolectric does not give: a Robolectric shadow of
// VpnService.Builder. establish() returns a ParcelFileDescriptor over one end of a connected UDP
// pair on 127.0.0.1, so that one datagram carries one IP packet both ways; device() is the other
// end, where the phone's network stack writes the app's packets in and reads what comes back.
package io.galmefen.vpnclient.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    companion object {
        private var tunnel: DatagramChannel? = null
        private var device: DatagramChannel? = null

        /** The device end of the interface established last. */
        @JvmStatic
        fun device(): DatagramChannel = requireNotNull(device) { "no VPN interface established" }

        /** Closes the last interface; a datagram first wakes a reader still blocked on it. */
        @JvmStatic
        fun close() {
            device?.run {
                write(ByteBuffer.allocate(1))
                close()
            }
            tunnel?.close()
            device = null
            tunnel = null
        }
    }

    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int) = builder

    @Implementation
    protected fun setBlocking(blocking: Boolean) = builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        close()
        val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        val tunnel = DatagramChannel.open().bind(loopback)
        val device = DatagramChannel.open().bind(loopback)
        tunnel.connect(device.localAddress)
        device.connect(tunnel.localAddress)
        Companion.tunnel = tunnel
        Companion.device = device
        // the channel's own descriptor (surefire opens java.base/sun.nio.ch for this)
        val fd = tunnel.javaClass.getMethod("getFD").apply { isAccessible = true }.invoke(tunnel)
        return ParcelFileDescriptor(fd as FileDescriptor)
    }
}
