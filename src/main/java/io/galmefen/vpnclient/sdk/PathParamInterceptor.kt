/*
 * Fills path placeholders in each request URL. Any segment exactly equal to {apiVersion} or
 * {clientId} is replaced by 1 or by the SDK client ID.
 */
package io.galmefen.vpnclient.sdk

import io.galmefen.vpnclient.VpnClientSdk
import okhttp3.Interceptor
import okhttp3.Response

internal class PathParamInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val requestBuilder = original.newBuilder()
        val urlBuilder = original.url.newBuilder()
        val pathSegments = original.url.pathSegments

        // VpnClientSdk.clientId must be set before any request, or the !! throws here. With
        // clientId "abc", the path /{apiVersion}/clients/{clientId} becomes /1/clients/abc, while
        // a segment like v{apiVersion} is left as is.
        val pathParams = listOf(
            pathParam("apiVersion", "1"),
            pathParam("clientId", VpnClientSdk.clientId!!)
        )

        for (index in pathSegments.indices) {
            for (param in pathParams)
                if (param.first == pathSegments[index])
                    urlBuilder.setPathSegment(index, param.second)
        }

        requestBuilder.url(urlBuilder.build())

        return chain.proceed(requestBuilder.build())
    }

    private fun pathParam(key: String, value: String) =
        String.format("{%s}", key) to value

    private fun String.sanitizeHeader() =
        replace("[\\u007f-\\uffff]".toRegex(), "")
}
