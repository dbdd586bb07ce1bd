/*
 * Lets an Activity or Fragment start and stop the VPN. connect() optionally stores connection
 * settings, then asks VpnService.prepare whether user consent is needed. If it is, the system
 * dialog is launched and the VPN connects only on RESULT_OK; otherwise it connects at once. The
 * launcher is registered in the constructor, so the manager must be created before the caller
 * reaches STARTED.
 */
package io.galmefen.vpnclient

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import io.galmefen.vpnclient.models.ConnectionSettings

@Keep
class VpnManager(private val caller: ActivityResultCaller) {

    private val launcher: ActivityResultLauncher<Intent> = caller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        onVpnServiceResult(it)
    }

    private val context: Context?
        get() = when (caller) {
            is Context -> caller
            is Fragment -> caller.context
            else -> null
        }

    private fun onVpnServiceResult(result: ActivityResult) {
        // A denied or cancelled consent dialog does nothing and reports nothing.
        if (result.resultCode == Activity.RESULT_OK) {
            connectVpn()
        }
    }

    private fun connectVpn(): Boolean {
        val context = this.context ?: return false
        return VpnGateway.connect(context)
    }

    fun connect(connectionSettings: ConnectionSettings? = null): Boolean {
        connectionSettings?.let {
            VpnGateway.setConnectionSettings(it)
        }
        val context = this.context ?: return false

        // A true result here only means the consent request was launched, not that the VPN
        // connected.
        VpnService.prepare(context)?.let {
            launcher.launch(it)
            return true
        }

        return connectVpn()
    }

    fun disconnect(): Boolean {
        return VpnGateway.disconnect()
    }
}
