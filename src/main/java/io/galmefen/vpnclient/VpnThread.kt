/*
 * Reads IP packets from the tunnel descriptor into one shared buffer. It rewrites TCP packets so
 * that outgoing connections from the VPN address reach the local TCP server, and the server's
 * replies appear to come from the original remote port. Outgoing packets store their source port
 * in NatSessionMap with the original destination. Reply packets find that session by their
 * destination port. Both kinds swap addresses so they return to the VPN address, get new
 * checksums, and are written back to the tunnel.
 */
package io.galmefen.vpnclient

import io.galmefen.vpnclient.sdk.Addresses
import io.galmefen.vpnclient.sdk.IpHeader
import io.galmefen.vpnclient.sdk.NatSession
import io.galmefen.vpnclient.sdk.NatSessionMap
import io.galmefen.vpnclient.sdk.PrefixedLogger
import io.galmefen.vpnclient.sdk.TcpHeader
import io.galmefen.vpnclient.sdk.TcpServer
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

internal class VpnThread(
    descriptor: FileDescriptor, private val tcpServer: TcpServer, private val listener: Listener? = null
) : Thread("VpnThread") {

    companion object {
        const val pollIntervalMs: Long = 100
    }

    private val logger by lazy { PrefixedLogger("VpnThread") }
    /**
     * Holds up to 32767 bytes, one packet per read; both header views below read and write this
     * same array.
     */
    private val buffer by lazy { ByteArray(Short.MAX_VALUE.toInt()) }
    private val input by lazy { FileInputStream(descriptor) }
    private val output by lazy { FileOutputStream(descriptor) }
    /**
     * Places the TCP header at offset 20, which assumes an IPv4 header without options.
     */
    private val tcpHeader by lazy { TcpHeader(buffer, 20) }
    private val ipHeader by lazy { IpHeader(buffer, 0) }
    private val vpnAddress by lazy { Addresses.ipToInt(VpnGatewayService.VPN_ADDRESS) }

    override fun run() {
        logger.debug("VPN thread started")
        listener?.onStart()
        // A read of 0 keeps looping; readOnce gives -1 at end of stream or on any exception, which
        // ends the thread.
        while (!interrupted() && readOnce() >= 0) {
            // keep reading until interrupted or a read fails
        }
        logger.debug("VPN thread finished")
        listener?.onStop()
    }

    private fun forwardPacket(length: Int) {
        // only TCP (protocol 6) packets sent from the VPN address are handled
        if (ipHeader.protocol == 6 && ipHeader.sourceAddress == vpnAddress) {
            // A packet from the server port is a reply: its destination port is the client's port,
            // and the source becomes that session's remote port.
            if (tcpHeader.srcPort == tcpServer.port) {
                val session = NatSessionMap.INSTANCE[tcpHeader.dstPort]
                if (session != null) {
                    tcpHeader.srcPort = session.remotePort
                }
            } else {
                val port = tcpHeader.srcPort
                // An existing session is reused, so the first recorded destination for a client
                // port stays fixed.
                val session = NatSessionMap.INSTANCE[port] ?: NatSession(
                    port, ipHeader.destinationAddress, tcpHeader.dstPort
                )
                NatSessionMap.INSTANCE[port] = session
                // Throws if the server has no port; readOnce catches it and the thread stops.
                tcpHeader.dstPort = requireNotNull(tcpServer.port)
            }
            // redirect all traffic to local tcp server: the packet returns to the VPN address, from
            // its old destination
            ipHeader.sourceAddress = ipHeader.destinationAddress
            ipHeader.destinationAddress = vpnAddress
            tcpHeader.isChecksumValid(ipHeader) // Updates checksums
            output.write(ipHeader.data, ipHeader.offset, length)
        }
    }

    private fun readOnce(): Int {
        return try {
            // Any exception here or in forwardPacket is logged and turned into -1.
            val bytesRead = input.read(buffer)
            if (bytesRead > 0) {
                forwardPacket(bytesRead)
            }

            bytesRead
        } catch (throwable: Throwable) {
            logger.debug("Loop error", throwable)

            -1
        }
    }

    interface Listener {
        fun onStart()
        fun onStop()
    }
}
