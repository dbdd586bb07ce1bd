/*
 * Supplies sockets that are excluded from the device VPN tunnel, for a client that connects its
 * sockets itself. Only the no-argument createSocket works. It binds an unconnected socket to a
 * system-chosen local port, then asks the running VpnGatewayService instance to protect it. The
 * four connecting overloads all throw UnsupportedOperationException.
 */
package io.galmefen.vpnclient.sdk;

import android.net.VpnService;

import io.galmefen.vpnclient.VpnGatewayService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProtectedSocketFactory extends SocketFactory {
    @NotNull
    public static final ProtectedSocketFactory INSTANCE = new ProtectedSocketFactory();

    @Override
    @NotNull
    public Socket createSocket() throws IOException {
        Socket socket = new Socket();
        // Port 0 on the wildcard address lets the system pick a free local port before protection
        // is applied.
        socket.bind(new InetSocketAddress(0));

        // Protected sockets bypass the VPN tunnel
        VpnService protectedVpnService = getVpnService();
        // When getInstance returns null, the socket is returned without being protected.
        if (protectedVpnService != null) {
            protectedVpnService.protect(socket);
        }

        return socket;
    }

    public final VpnGatewayService getVpnService() {
        return VpnGatewayService.Companion.getInstance();
    }

    // Required overrides for SocketFactory
    @Override
    @NotNull
    public Socket createSocket(@Nullable String host, int port) throws UnknownHostException {
        return throwUnsupported();
    }

    @Override
    @NotNull
    public Socket createSocket(
            @Nullable String host, int port, @Nullable InetAddress localHost, int localPort
    ) throws UnknownHostException {
        return throwUnsupported();
    }

    @Override
    @NotNull
    public Socket createSocket(@Nullable InetAddress host, int port) throws IOException {
        return throwUnsupported();
    }

    @Override
    @NotNull
    public Socket createSocket(
            @Nullable InetAddress address,
            int port,
            @Nullable InetAddress localAddress,
            int localPort
    ) throws IOException {
        return throwUnsupported();
    }

    /**
     * The generic return type lets each overload return this call whatever type it expects, but
     * the method always throws, so nothing is ever returned.
     */
    public final <T> T throwUnsupported() {
        throw new UnsupportedOperationException("This factory can only create unconnected sockets for OkHttp");
    }
}
