/*
 * Runs a local TCP listener on an OS-chosen port in the default AsyncServer and hands each
 * accepted connection, together with its NAT session, to a TunnelSocket through gateway. start and
 * stop can be paired repeatedly. stop closes every tracked client and clears serverSocket, so a
 * later start listens again. Listening and completion callbacks from the library are forwarded to
 * the optional ServerListener.
 */
package io.galmefen.vpnclient.sdk

import com.koushikdutta.async.AsyncServer
import com.koushikdutta.async.AsyncServerSocket
import com.koushikdutta.async.AsyncSocket
import com.koushikdutta.async.callback.ListenCallback

class TcpServer(val gateway: Gateway, val listener: ServerListener? = null) : ListenCallback {
    companion object {
        const val ANY_PORT = 0
    }

    interface ServerListener {
        /**
         * 有错误发生或服务器正常停止
         */
        fun onCompleted(e: Exception?)

        /**
         * 服务器已成功启动
         */
        fun onStarted()
    }

    private val logger by lazy { PrefixedLogger("TcpServer") }

    private var serverSocket: AsyncServerSocket? = null

    private val clients = mutableListOf<TcpSocket>()

    /**
     * Null before start or after stop. The port is narrowed to Short, so e.g. 40000 reads as
     * -25536.
     */
    val port get() = serverSocket?.localPort?.toShort()

    fun start() {
        if (serverSocket != null) {
            return
        }
        serverSocket = AsyncServer.getDefault().listen(null, ANY_PORT, this)
    }

    fun stop() {
        clients.forEach { it.close() }
        clients.clear()
        serverSocket?.stop()
        serverSocket = null
    }

    override fun onAccepted(socket: AsyncSocket) {
        logger.debug("onAccepted")
        val client = TcpSocket(socket)
        // The client's remote port is the key into NatSessionMap. A connection with no port or no
        // session is closed here and never added to clients.
        val port = client.remoteAddress?.port?.toShort() ?: return client.close()
        val session = NatSessionMap.INSTANCE[port] ?: return client.close()
        TunnelSocket(gateway, session, client).connect()
        clients.add(client)
    }

    override fun onCompleted(e: Exception?) {
        logger.debug("onCompleted", e)
        listener?.onCompleted(e)
    }

    override fun onListening(socket: AsyncServerSocket?) {
        logger.debug("onListening")
        listener?.onStarted()
    }
}
