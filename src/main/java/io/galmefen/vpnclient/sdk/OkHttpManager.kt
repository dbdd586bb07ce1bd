package io.galmefen.vpnclient.sdk

import okhttp3.OkHttpClient

abstract class OkHttpManager(
    tag: String,
    url: String,
) : SocketIoClient(tag, url) {


    /**
     * Taken from HttpBuilders on first access, then the same client is returned.
     */
    private val httpClientLazy = lazy {
        HttpBuilders.instance
            .okHttpClient()
    }

    override val httpClient: OkHttpClient get() = httpClientLazy.value

    /** Called once the socket is connected. */
    open fun open(vararg args: Any?) {}

    /** Called once the socket is disconnected. */
    open fun shutdown(vararg args: Any?) {}

    /** Called when connecting fails. */
    open fun pause(vararg args: Any?) {}

    override fun onConnect(vararg args: Any?) {
        super.onConnect(*args)
        open(*args)
    }

    override fun onDisconnect(vararg args: Any?) {
        super.onDisconnect(*args)
        shutdown(*args)
    }

    override fun onConnectError(vararg args: Any?) {
        super.onConnectError(*args)
        pause(*args)
    }
}
