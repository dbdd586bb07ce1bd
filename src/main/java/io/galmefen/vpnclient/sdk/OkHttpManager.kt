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
}
