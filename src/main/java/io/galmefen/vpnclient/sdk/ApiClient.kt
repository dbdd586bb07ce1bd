/*
 * Builds one Retrofit lazily, on the SDK's shared OkHttpClient and Moshi, so every service create
 * returns shares the base URL, the interceptors and the protected sockets.
 */
package io.galmefen.vpnclient.sdk

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import kotlin.reflect.KClass

class ApiClient private constructor() {
    companion object {
        val instance by lazy { ApiClient() }
    }

    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BuildInfo.BASE_URL)
            .client(HttpBuilders.instance.okHttpClient())
            .addConverterFactory(MoshiConverterFactory.create(MoshiProvider.moshi))
            .build()
    }

    fun <T : Any> create(service: KClass<T>): T = retrofit.create(service.java)
}
