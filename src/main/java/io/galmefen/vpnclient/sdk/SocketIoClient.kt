/*
 * Base class that wraps a Socket.IO client running over OkHttp, limited to the websocket
 * transport, with automatic reconnection. The socket is built lazily on first access. That in turn
 * builds options from httpClient and the current query params, so a subclass can override
 * httpClient and fill params before anything touches socket. Lifecycle events go through bindEvent
 * to the open hooks onConnect, onConnectError, onDisconnect and onReconnectFailed, whose defaults
 * only log. onSocketCreated lets a subclass bind more events once, before the socket is returned.
 */
package io.galmefen.vpnclient.sdk

import android.net.Uri
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import okhttp3.OkHttpClient

@Suppress("MemberVisibilityCanBePrivate", "unused", "UNUSED_PARAMETER")
abstract class SocketIoClient(private val tag: String, private val url: String) {
    /**
     * Built once, so later edits to params reach it only through updateQuery.
     */
    private val options: IO.Options by lazy {
        IO.Options().apply {
            callFactory = httpClient
            webSocketFactory = httpClient
            query = buildQueryString()
            reconnection = true
            transports = arrayOf("websocket")
        }
    }

    protected val logger by lazy { PrefixedLogger(tag) }

    protected open val httpClient: OkHttpClient by lazy { HttpBuilders.instance.okHttpClient() }

    protected val socket: Socket by lazy {
        IO.socket(url, options).apply {
            bindEvent(this, Socket.EVENT_CONNECT) { args -> onConnect(*args) }
            bindEvent(this, Socket.EVENT_CONNECT_ERROR) { args -> onConnectError(*args) }
            bindEvent(this, Socket.EVENT_DISCONNECT) { args -> onDisconnect(*args) }
            bindEvent(this, "reconnect_failed") { args -> onReconnectFailed(*args) }
            onSocketCreated(this)
        }
    }

    private val queryParams = mutableMapOf<String, String>()

    val params: MutableMap<String, String> get() = queryParams

    /**
     * Encodes each param with Uri.Builder, e.g. {a=1, b=x y} gives a=1&b=x%20y.
     */
    fun buildQueryString(): String? {
        val b = Uri.Builder()
        queryParams.forEach {
            b.appendQueryParameter(it.key, it.value)
        }
        return b.build().query
    }

    /**
     * Wraps fn so that any Throwable it raises is logged at debug level instead of propagating out
     * of the emitter.
     */
    fun bindEvent(socket: Socket, event: String, fn: Emitter.Listener): Emitter {
        return socket.on(event) { args ->
            try {
                fn.call(*args)
            } catch (e: Throwable) {
                logger.debug("Exception on event $event", e)
            }
        }
    }

    fun isConnected() = socket.connected()

    fun getQueryParams(): Map<String, String> = queryParams

    fun getSocketId(): String = socket.id()

    protected open fun onSocketCreated(socket: Socket) {

    }

    open fun connect() {
        logger.debug("Connecting to $url?${buildQueryString()}")
        socket.connect()
    }

    open fun disconnect() {
        logger.debug("Disconnecting")
        socket.close()
    }

    open fun onConnect(vararg args: Any?) {
        logger.debug("Connection opened")
    }

    open fun onDisconnect(vararg args: Any?) {
        val reason = args[0] as? String
        logger.debug("Connection closed (reason = $reason)")
    }

    open fun onConnectError(vararg args: Any?) {
        val e = args.getOrNull(0) as? Throwable
        logger.debug("Connection error", e)
    }

    open fun onReconnectFailed(vararg args: Any?) {
        logger.debug("Reconnection error")
    }

    /**
     * Recomputes the query from params and stores it on the same options object the socket was
     * created with.
     */
    protected fun updateQuery() {
        options.query = buildQueryString()
    }
}
