package io.galmefen.vpnclient.sdk

import com.koushikdutta.async.AsyncNetworkSocket
import com.koushikdutta.async.AsyncSocket
import com.koushikdutta.async.Util
import java.net.InetSocketAddress

/**
 * One accepted local TCP connection. It starts paused; resume() starts reading it.
 */
class TcpSocket(private val socket: AsyncSocket) {

    interface TcpSocketListener {
        fun onData(socket: TcpSocket, bs: ByteArray)

        /** A write has reached the socket whole. */
        fun onDrain(socket: TcpSocket)

        fun onEnd(socket: TcpSocket, error: Throwable?)

        fun onClose(socket: TcpSocket, error: Throwable?)
    }

    var listener: TcpSocketListener? = null

    val remoteAddress: InetSocketAddress? get() = (socket as? AsyncNetworkSocket)?.remoteAddress

    init {
        socket.pause()
        socket.setDataCallback { _, data -> listener?.onData(this, data.allByteArray) }
        socket.setEndCallback { listener?.onEnd(this, it) }
        socket.setClosedCallback { listener?.onClose(this, it) }
    }

    fun isOpen() = socket.isOpen

    fun pause() = socket.pause()

    fun resume() = socket.resume()

    // Writes and close run in order on the socket's own thread, where writeAll can tell when all
    // bytes are written.
    fun write(bytes: ByteArray) {
        socket.server.post { Util.writeAll(socket, bytes) { listener?.onDrain(this) } }
    }

    fun write(text: String) = write(text.toByteArray())

    fun close() {
        socket.server.post { socket.close() }
    }
}
