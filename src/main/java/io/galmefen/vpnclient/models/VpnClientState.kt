/*
 * Lists the client's connection states, each carrying a string resource id for its label; only
 * Disconnected adds data, an optional reason and error.
 */
package io.galmefen.vpnclient.models

import androidx.annotation.Keep

import io.galmefen.vpnclient.R

@Keep
sealed class VpnClientState(val string: Int) {
    @Keep
    class Ready : VpnClientState(R.string.state_ready)

    @Keep
    class Connecting : VpnClientState(R.string.state_connecting)

    @Keep
    class Connected : VpnClientState(R.string.state_connected)

    @Keep
    class Disconnected(
        val reason: String? = null,
        val error: Throwable? = null
    ) : VpnClientState(R.string.state_disconnected)
}
