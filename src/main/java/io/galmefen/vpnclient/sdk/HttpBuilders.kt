package io.galmefen.vpnclient.sdk

import okhttp3.OkHttpClient

/**
 * The one OkHttpClient of the SDK. Its sockets are protected, so the SDK's own traffic bypasses
 * the VPN.
 */
class HttpBuilders private constructor() {
    companion object {
        val instance by lazy { HttpBuilders() }
    }

    private val client by lazy {
        OkHttpClient.Builder()
            .socketFactory(ProtectedSocketFactory.INSTANCE)
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(PathParamInterceptor())
            // read on every request, so an interceptor set later still applies
            .addInterceptor { chain ->
                InterceptorHolder.getInterceptor()?.intercept(chain) ?: chain.proceed(chain.request())
            }
            .build()
    }

    fun okHttpClient(): OkHttpClient = client
}
