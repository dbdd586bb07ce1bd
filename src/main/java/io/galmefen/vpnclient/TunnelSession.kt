/*
 * Pairs a TcpServer built on the gateway with a VpnThread that is given the tunnel's file
 * descriptor and that server. create() starts both and throws IllegalStateException if either
 * start throws. stop() interrupts the thread before stopping the server. Both listeners are empty,
 * so the session reports no events back.
 */
package io.galmefen.vpnclient

import io.galmefen.vpnclient.sdk.Gateway
import io.galmefen.vpnclient.sdk.TcpServer
import java.io.FileDescriptor

class TunnelSession(
    fd: FileDescriptor,
    gateway: Gateway
) {
    companion object {
        fun create(fd: FileDescriptor, gateway: Gateway) =
            TunnelSession(fd, gateway).apply { check(start()) { "Tunnel could not be started" } }
    }

    /**
     * Lazy creation matters here: the listener properties are declared below, so eager
     * initialization would pass them while they are still null.
     */
    private val controller = lazy { TcpServer(gateway, controllerListener) }
    private val thread = lazy { VpnThread(fd, controller.value, threadListener) }

    private val controllerListener = object : TcpServer.ServerListener {
        override fun onStarted() {}

        override fun onCompleted(e: Exception?) {}
    }

    private val threadListener = object : VpnThread.Listener {
        override fun onStart() {}

        override fun onStop() {}
    }

    /**
     * The server starts before the thread; if the server's start throws, the thread is never
     * started and the result is false.
     */
    fun start(): Boolean = runCatching {
        controller.value.start()
        thread.value.start()
    }.isSuccess

    fun stop(): Boolean = runCatching {
        thread.value.interrupt()
        controller.value.stop()
    }.isSuccess
}
