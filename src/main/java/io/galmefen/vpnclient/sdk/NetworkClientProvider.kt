/*
 * Builds the VpnApi client from ApiClient.instance once, on first use, and shares it.
 */
package io.galmefen.vpnclient.sdk

object NetworkClientProvider {
    private val clientLazy: Lazy<VpnApi> = lazy {
        ApiClient.instance.create(VpnApi::class)
    }

    fun client(): VpnApi = clientLazy.value
}
