/*
 * Runs the VPN as an Android service. A connect intent fetches service settings, starts a Gateway
 * and moves the service to the foreground. When the gateway reports ready, the service establishes
 * a tunnel interface and hands its descriptor to a TunnelSession. Progress is written to the
 * shared VpnGateway.state. Disconnect intents and failures go through stop(), which disconnects
 * the gateway. The gateway's onDisconnected callback then closes the tunnel and removes the
 * notification.
 */
package io.galmefen.vpnclient

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.lifecycle.MutableLiveData
import io.galmefen.vpnclient.models.ConnectionSettings
import io.galmefen.vpnclient.models.VpnClientState
import io.galmefen.vpnclient.models.VpnClientState.Connected
import io.galmefen.vpnclient.models.VpnClientState.Connecting
import io.galmefen.vpnclient.models.VpnClientState.Disconnected
import io.galmefen.vpnclient.models.VpnClientState.Ready
import io.galmefen.vpnclient.sdk.AppScope
import io.galmefen.vpnclient.sdk.Gateway
import io.galmefen.vpnclient.sdk.ServiceSettingsManager
import io.galmefen.vpnclient.sdk.closeQuietly
import kotlinx.coroutines.launch

class VpnGatewayService : VpnService() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so getInstance() returns null whenever no
         * service object is alive.
         */
        private var instance: VpnGatewayService? = null

        const val ACTION_CONNECT = "connect"
        const val ACTION_DISCONNECT = "disconnect"

        const val EXTRA_CONNECTION = "connection"

        const val VPN_ADDRESS = "10.1.1.1"

        fun getInstance() = VpnGatewayService.instance
    }

    /**
     * Delegates to VpnGateway.state, so every write here is seen by observers of VpnGateway.
     */
    private val state: MutableLiveData<VpnClientState> by VpnGateway::state

    private val callback = object : Gateway.Callback {
        override fun onReady(value: Boolean) {
            if (value) {
                // Any throw from startTunnel, including a null interface from establish(), records
                // Disconnected with the cause, then stops the service through onFailure.
                runCatching {
                    startTunnel()
                    state.value = Ready()
                }.onFailure {
                    state.value = Disconnected("VPN interface could not be started", it)
                    onFailure()
                }
            } else {
                // Unlike a failed start, a gateway that is not ready only closes the tunnel; the
                // service itself keeps running.
                state.value = Disconnected("Gateway not ready")
                this@VpnGatewayService.stopTunnel()
            }
        }

        override fun onConnected() {
            state.value = Connected()
        }

        override fun onFailure() {
            stop(true)
        }

        override fun onDisconnected() {
            this@VpnGatewayService.stopTunnel()
            // Passing true also removes the notification posted by startForeground.
            this@VpnGatewayService.stopForeground(true)
        }
    }

    private val isDisconnected get() = VpnGateway.isDisconnected

    private var tunnel: TunnelSession? = null
    var gateway: Gateway? = null
        private set
    private var tunnelDescriptor: ParcelFileDescriptor? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passes false because the service is already being destroyed, so stopSelf is not needed.
        stop(false)
        instance = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            when (it.action) {
                ACTION_CONNECT -> connect(it)
                ACTION_DISCONNECT -> stop(true)
            }
        }
        // With START_STICKY the system may restart the service with a null intent, which the let
        // above skips.
        return START_STICKY
    }

    fun stop(
        isStopService: Boolean,
        errorMessage: String? = null,
        exception: Exception? = null
    ) {
        // The write is skipped when VpnGateway.isDisconnected is true, so the earlier state and
        // its message stay in place.
        if (!isDisconnected) {
            state.value = Disconnected(errorMessage, exception)
        }
        gateway?.disconnect()
        if (isStopService) {
            stopSelf()
        }
    }

    private fun connect(intent: Intent) {
        val connectionSettings = intent.getParcelableExtra<ConnectionSettings>(EXTRA_CONNECTION)
        if (connectionSettings == null) {
            // Without settings, the method returns before any coroutine or gateway is started.
            state.value = Disconnected("Connection settings unavailable")
            this.stopTunnel()
            return
        }

        state.value = Connecting()

        AppScope.scope().launch {
            val serviceSettingsResult = runCatching {
                ServiceSettingsManager.clear()
                // The !! turns a null result into a failure, so both a null result and a thrown
                // error end in "Service settings unavailable".
                ServiceSettingsManager.fetchSettings(this@VpnGatewayService)!!
            }
            if (serviceSettingsResult.isFailure) {
                state.value = Disconnected("Service settings unavailable")
                this@VpnGatewayService.stopTunnel()
            }
            serviceSettingsResult.onSuccess {
                val gateway = Gateway(connectionSettings, it)
                gateway.callback = callback
                gateway.start()
                this@VpnGatewayService.gateway = gateway
                // Foreground ID 1 posts the notification built from the connection's own
                // notification settings.
                this@VpnGatewayService.startForeground(
                    1,
                    NotificationHelper.buildNotification(
                        this@VpnGatewayService,
                        connectionSettings.notificationSettings
                    )
                )
            }
        }
    }

    private fun startTunnel() {
        // Throws when no gateway has been stored; the throw is caught by the runCatching in
        // onReady.
        val gateway = requireNotNull(this.gateway)
        // Single-address interface that routes all IPv4 traffic into the tunnel
        tunnelDescriptor =
            Builder()
                .addAddress(VPN_ADDRESS, 32)
                .addRoute("0.0.0.0", 0)
                .setBlocking(true)
                .establish()
        // establish() returns null when VPN permission has not been granted; requireNotNull turns
        // that into an exception.
        val fd = requireNotNull(tunnelDescriptor?.fileDescriptor)
        tunnel = TunnelSession.create(fd, gateway)
    }

    private fun stopTunnel(): Boolean {
        // The tunnel and descriptor fields are left set, so a repeated call stops and closes the
        // same objects again.
        return runCatching {
            tunnel?.stop()
            tunnelDescriptor?.closeQuietly()
        }.isSuccess
    }
}
