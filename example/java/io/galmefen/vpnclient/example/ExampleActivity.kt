package io.galmefen.vpnclient.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import io.galmefen.vpnclient.VpnClientAPI
import io.galmefen.vpnclient.VpnClientSdk
import io.galmefen.vpnclient.VpnGateway
import io.galmefen.vpnclient.VpnManager
import io.galmefen.vpnclient.models.ConnectionSettings
import io.galmefen.vpnclient.models.NotificationSettings
import io.galmefen.vpnclient.models.VpnClientState
import io.galmefen.vpnclient.rest.models.Country
import io.galmefen.vpnclient.rest.requests.GalmefenRequestCallback
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The example app: lists the countries, connects to one, shows every state and disconnects. It
 * has no layout; what its screen would show is printed.
 */
class ExampleActivity : ComponentActivity() {
    companion object {
        const val EXTRA_CLIENT_ID = "clientId"
    }

    private val vpnManager = VpnManager(this)
    private val api = VpnClientAPI()
    private val scope = MainScope()

    /** Every state shown, oldest first. */
    val states = mutableListOf<VpnClientState>()

    /** The countries of the callback form, once they came. */
    var countries: List<Country>? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VpnClientSdk.initialize(this, intent.getStringExtra(EXTRA_CLIENT_ID) ?: "example")
        VpnGateway.state.observe(this) {
            states += it
            show("state: ${describe(it)}")
        }
        api.getCountryList(object : GalmefenRequestCallback<List<Country>> {
            override fun onResult(result: List<Country>) {
                countries = result
                show("countries (callback): ${describe(result)}")
            }

            override fun onError(error: Throwable) = show("countries failed: $error")
        })
    }

    /** The user picks a country, or none: the list is fetched again and the VPN connects. */
    fun connect(country: String?) = scope.launch {
        val listed = runCatching { api.getCountryList() }
        show("countries (suspend): ${listed.fold(::describe) { "failed: $it" }}")
        val settings = country?.let {
            ConnectionSettings(NotificationSettings("Example VPN", "Connected to $it"), it)
        }
        show("connect to ${country ?: "(no connection settings)"}: ${vpnManager.connect(settings)}")
    }

    fun disconnect() = show("disconnect: ${vpnManager.disconnect()}")

    fun describe(state: VpnClientState): String {
        val reason = (state as? VpnClientState.Disconnected)?.reason?.let { " \"$it\"" } ?: ""
        return getString(state.string) + reason
    }

    private fun describe(countries: List<Country>) = countries.joinToString { "${it.country} (${it.activePeers})" }

    private fun show(text: String) = println("[app] $text")
}
