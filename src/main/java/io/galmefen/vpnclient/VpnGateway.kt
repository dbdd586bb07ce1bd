/*
 * The state starts as Disconnected, so isDisconnected holds before any connect. connect and
 * disconnect each start VpnGatewayService with their action. Each returns whether startService
 * named a component, and any exception becomes false.
 */
package io.galmefen.vpnclient

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import io.galmefen.vpnclient.extensions.requireAppContext
import io.galmefen.vpnclient.models.ConnectionSettings
import io.galmefen.vpnclient.models.VpnClientState

/**
 * The VPN state the app observes, and the starter of VpnGatewayService.
 */
@Keep
object VpnGateway {
    val state = MutableLiveData<VpnClientState>(VpnClientState.Disconnected())

    val isDisconnected get() = state.value is VpnClientState.Disconnected

    private var connectionSettings: ConnectionSettings? = null

    fun setConnectionSettings(settings: ConnectionSettings) {
        connectionSettings = settings
    }

    fun getIntent(context: Context, action: String) =
        Intent(context, VpnGatewayService::class.java).setAction(action)

    /**
     * Sends the settings last given to setConnectionSettings; if none were ever set, the extra is
     * null.
     */
    fun connect(context: Context): Boolean = runCatching {
        context.startService(
            getIntent(context, VpnGatewayService.ACTION_CONNECT)
                .putExtra(VpnGatewayService.EXTRA_CONNECTION, connectionSettings)
        ) != null
    }.getOrDefault(false)

    fun disconnect(): Boolean = runCatching {
        val context = requireAppContext()
        context.startService(getIntent(context, VpnGatewayService.ACTION_DISCONNECT)) != null
    }.getOrDefault(false)
}
