/*
 * Bridges one local TCP connection from a NAT session to the gateway's tunneling server over a
 * Socket.IO socket, with every message sent as a "tcp_data" event carrying an "event" field. Once
 * the tunnel socket connects, a 30-second timer starts and local reads resume. Local data then
 * announces a "new_connection" and is buffered until the gateway answers "connect" and then
 * "ready". After that, "data", "pause", "drain" and "close" pass bytes and flow control both ways,
 * and closing either side closes the other.
 */
package io.galmefen.vpnclient.sdk

import android.os.Handler
import android.os.Looper
import io.socket.client.Socket
import java.util.UUID
import org.json.JSONObject

internal class TunnelSocket(val gateway: Gateway, val session: NatSession, val tcpSocket: TcpSocket) : OkHttpManager("TunnelSocket", gateway.serviceSettings.tunnelingUrl) {
    private val handler = Handler(Looper.getMainLooper())

    // Data received before the tunnel is connected; sent once the tunnel reports "ready"
    private var pendingData: ByteArray? = null

    val country get() = gateway.country
    /**
     * The init block reads this, so the ID is fixed at construction and identifies this connection
     * in params and in "pause" events.
     */
    val connectionId by lazy { UUID.randomUUID().toString() }

    init {
        // Country and connectionID are written after the gateway's params, so they replace any
        // keys of the same name.
        params.putAll(gateway.params)
        params["country"] = country
        params["connectionID"] = connectionId
    }

    /**
     * Set only by the gateway's "connect" event and never cleared. It decides whether onData
     * announces a connection or forwards bytes, and whether the timeout disconnects.
     */
    var isTunnelConnected = false

    private val tcpListener = object : TcpSocket.TcpSocketListener {
        override fun onClose(socket: TcpSocket, error: Throwable?) {
            logger.debug("TCP: onClose", error)
            emitTcpEvent("close")
            disconnect()
        }

        override fun onData(socket: TcpSocket, bs: ByteArray) {
            logger.debug("TCP: onData (${bs.size} bytes)")

            // Until the gateway sends "connect", every incoming chunk emits another
            // "new_connection". The chunks are kept, in order, in pendingData.
            if (!isTunnelConnected) {
                if (!tcpSocket.isOpen())
                    return

                val endpoint = endpointInfo()

                if (endpoint != null)
                    // Chunks are buffered only when the endpoint is valid, each appended after the
                    // earlier ones; 10 bytes then 20 bytes give a 30-byte buffer.
                    pendingData = pendingData?.plus(bs) ?: bs

                emitTcpEvent("new_connection") { json ->
                    if (endpoint != null)
                        json.put("data", endpoint)
                }
            } else {
                // Local reads stay paused until the gateway sends "drain", which handleTcpData
                // turns into a resume.
                socket.pause()
                emitTcpEvent("data") { json ->
                    json.put("pakg", bs)
                }
            }
        }

        override fun onDrain(socket: TcpSocket) {
            logger.debug("TCP: onDrain")
            emitTcpEvent("drain")
        }

        override fun onEnd(socket: TcpSocket, error: Throwable?) {
            logger.debug("TCP: onEnd", error)
        }
    }

    private val timeoutTask = Runnable {
        onTimeout()
    }

    private fun onTimeout() {
        logger.debug("Timer triggered (isTunnelConnected = $isTunnelConnected)")

        if (isTunnelConnected) return

        disconnect()
    }

    fun emitTcpEvent(event: String, block: ((JSONObject) -> Unit)? = null) = try {
        logger.debug("Emitting event $event")
        val json = JSONObject()
        json.put("event", event)
        block?.invoke(json)
        socket.emit("tcp_data", json)
        true
    } catch (e: Throwable) {
        false
    }

    fun endpointInfo(): JSONObject? {
        // toInt sign-extends the Short, so 50000, stored as -15536, is masked back to 50000 with
        // 0xFFFF.
        val port = session.remotePort.toInt() and 0xFFFF

        if (!isValidPort(port))
            return null

        return JSONObject().apply {
            put("host", Addresses.toIpString(session.remoteIp))
            put("port", port)
        }
    }

    /**
     * The session keeps the port as a Short; endpointInfo reads it back unsigned, so 50000 stays
     * 50000.
     */
    fun isValidPort(port: Int) = port in 0..65535

    fun startTimeout() {
        // Cancelling first leaves only one pending timer, which runs on the main looper.
        cancelTimeout()
        handler.postDelayed(timeoutTask, CONNECT_TIMEOUT_MS)
    }

    fun cancelTimeout() {
        handler.removeCallbacks(timeoutTask)
    }

    /**
     * Expects a JSONObject as the first argument; a missing or wrong argument is caught and yields
     * false. Unknown events are ignored but still return true.
     */
    fun handleTcpData(vararg args: Any?) = try {
        val json = args[0] as JSONObject
        val event = json.optString("event")
        logger.debug("onTcpData (event = $event)")

        when (event) {
            "connect" -> {
                logger.debug("TCP connection")
                isTunnelConnected = true
            }

            "ready" -> {
                logger.debug("TCP connection ready")
                cancelTimeout()
                val pending = pendingData

                // Buffered chunks go out as one "data" event. With nothing buffered, the local
                // client gets an HTTP 200 status line instead.
                if (pending != null)
                    emitTcpEvent("data") { it.put("pakg", pending) }
                else
                    tcpSocket.write("HTTP/1.1 200 OK \r\n\r\n")
            }

            "drain" -> {
                logger.debug("Resume TCP connection")
                tcpSocket.resume()
            }

            "close" -> {
                logger.debug("Close TCP connection")
                tcpSocket.close()
            }

            "pause" -> {
                logger.debug("Pause TCP connection")
                tcpSocket.pause()
            }

            "data" -> {
                JsonBytes.read(json, "pakg")?.let {
                    logger.debug("Writing TCP data (${it.size} bytes)")
                    // The gateway is told to pause this connection, keyed by connectionId, before
                    // its bytes are written to the local socket.
                    emitTcpEvent("pause") { it.put("connectionID", connectionId) }
                    tcpSocket.write(it)
                }
            }
        }

        true
    } catch (e: Throwable) {
        false
    }

    override fun onSocketCreated(socket: Socket) {
        bindEvent(socket, "tcp_data") { args ->
            handleTcpData(*args)
        }
    }

    override fun disconnect() {
        // Detaching the listener first keeps the close below from reaching tcpListener.onClose,
        // which would emit "close" and call disconnect again.
        tcpSocket.listener = null
        tcpSocket.close()
        super.disconnect()
    }

    override fun onConnect(vararg args: Any?) {
        super.onConnect(*args)
        // The listener is attached and local reads resumed only once the tunnel socket is up, so
        // local data has a connected socket to be emitted on.
        startTimeout()
        tcpSocket.listener = tcpListener
        tcpSocket.resume()
    }

    override fun onDisconnect(vararg args: Any?) {
        super.onDisconnect(*args)
        cancelTimeout()
        tcpSocket.close()
    }

    override fun onConnectError(vararg args: Any?) {
        super.onConnectError(*args)
        tcpSocket.close()
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 30_000L
    }
}
