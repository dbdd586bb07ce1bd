/*
 * init puts the service settings' credentials and hash into params. start then opens the socket.io
 * connection through OkHttpManager. Once it connects, the tunneling request is emitted. The
 * server's ready, room-failed and ready-for-data events, and the socket's disconnect and connect
 * errors, map onto the four Callback methods.
 */
package io.galmefen.vpnclient.sdk

import android.os.Handler
import android.os.Looper
import io.galmefen.vpnclient.models.ConnectionSettings
import io.galmefen.vpnclient.models.ServiceSettings
import io.socket.client.Socket
import org.json.JSONObject

/**
 * Client of the connection manager: asks it for a tunnel to the country of the connection
 * settings and reports the answers to the callback, always on the main thread.
 */
class Gateway(
    val connectionSettings: ConnectionSettings,
    val serviceSettings: ServiceSettings,
) : OkHttpManager("Gateway", serviceSettings.connManagerUrl) {

    interface Callback {
        fun onReady(value: Boolean)

        fun onConnected()

        fun onFailure()

        fun onDisconnected()
    }

    private val handler = Handler(Looper.getMainLooper())

    var callback: Callback? = null

    val country get() = connectionSettings.country

    init {
        params["username"] = serviceSettings.username
        params["password"] = serviceSettings.password
        params["hash"] = serviceSettings.tunnelingHash
    }

    fun start() = connect()

    override fun onSocketCreated(socket: Socket) {
        bindEvent(socket, EventNames.TUNNELING_READY) { notify { onReady(true) } }
        // A failed room join is reported as onReady(false), not as onFailure, which only a connect
        // error raises.
        bindEvent(socket, EventNames.CONNECT_TO_ROOM_FAILED) { notify { onReady(false) } }
        bindEvent(socket, EventNames.TUNNEL_READY_FOR_SEND_DATA) { notify { onConnected() } }
    }

    override fun onConnect(vararg args: Any?) {
        super.onConnect(*args)
        socket.emit(EventNames.TUNNELING_REQUEST, JSONObject().put("country", country))
    }

    override fun onDisconnect(vararg args: Any?) {
        super.onDisconnect(*args)
        notify { onDisconnected() }
    }

    override fun onConnectError(vararg args: Any?) {
        super.onConnectError(*args)
        notify { onFailure() }
    }

    /**
     * callback is read when the posted block runs, not when the event arrives, so a callback set
     * or cleared in between decides who hears it; a null callback drops the event.
     */
    private fun notify(event: Callback.() -> Unit) {
        handler.post { callback?.event() }
    }
}
