/*
 * Subclass of SocketIoClient that takes its httpClient from HttpBuilders, built once on first
 * access.
 */
package io.galmefen.vpnclient.sdk

import okhttp3.OkHttpClient

abstract class OkHttpManager(
    tag: String,
    url: String,
) : SocketIoClient(tag, url) {


    override val httpClient: OkHttpClient by lazy {
        HttpBuilders.instance
            .okHttpClient()
    }
}
