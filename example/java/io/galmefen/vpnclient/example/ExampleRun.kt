package io.galmefen.vpnclient.example

import io.galmefen.vpnclient.R
import io.galmefen.vpnclient.VpnGateway
import io.galmefen.vpnclient.models.VpnClientState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Runs the example app end to end on the stand-ins of stubs/, doing only the host's part.
 * System properties: country (default the first one listed; empty connects without connection
 * settings), path (what to fetch from the stand-in server through the tunnel), relays (the
 * server's relay list file), stub.port.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val path = System.getProperty("path", "/api/v1/1/example/countries")
        Host.startStub(System.getProperty("relays")?.let(::File))
        Host.pointSdkAt(Host.stubPort)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        Host.waitFor("the countries") { activity.countries != null }
        val country = (System.getProperty("country") ?: activity.countries!!.firstOrNull()?.country)?.ifBlank { null }

        if (Host.connect(activity, country) is VpnClientState.Connected) {
            Host.openConnection(Host.stubPort).socket.use { Host.fetch(it, path) }
            Host.tapNotificationAction(activity.getString(R.string.disconnect))
            Host.waitFor("the service to stop") { !Host.isServiceRunning }
            Host.connect(activity, country)
        }
        activity.disconnect()
        Host.waitFor("the service to stop") { !Host.isServiceRunning }
        println("final state: ${activity.describe(VpnGateway.state.value!!)}")
    }
}
