package io.galmefen.vpnclient.example

import android.app.Notification
import io.galmefen.vpnclient.R
import io.galmefen.vpnclient.VpnGateway
import io.galmefen.vpnclient.example.Host.LOOPBACK
import io.galmefen.vpnclient.example.Host.VPN_ADDRESS
import io.galmefen.vpnclient.models.VpnClientState
import io.galmefen.vpnclient.sdk.TcpHeader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs the example app end to end on the stand-ins of stubs/, doing only the host's part.
 * System properties: country (default DE; empty connects without connection settings), path (what
 * to fetch from the stand-in server through the tunnel), relays (the server's relay list file),
 * stub.port.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val country = System.getProperty("country", "DE").ifBlank { null }
        val path = System.getProperty("path", "/api/v1/1/example/countries")
        Host.startStub(System.getProperty("relays")?.let(::File))
        Host.pointSdkAt(Host.stubPort)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        Host.waitFor("the countries") { activity.countries != null }

        if (connect(activity, country) is VpnClientState.Connected) {
            exchange(path)
            Host.tapNotificationAction(activity.getString(R.string.disconnect))
            Host.waitFor("the service to stop") { !Host.isServiceRunning }
            connect(activity, country)
        }
        activity.disconnect()
        Host.waitFor("the service to stop") { !Host.isServiceRunning }
        println("final state: ${activity.describe(VpnGateway.state.value!!)}")
    }

    /** The app connects; the user consents; the state settles. */
    private fun connect(activity: ExampleActivity, country: String?): VpnClientState {
        val seen = activity.states.size
        Host.requireConsent()
        activity.connect(country)
        Host.waitFor("the consent prompt") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        Host.answerConsent(activity)
        Host.waitFor("the state to settle") {
            activity.states.size > seen && activity.states.last().let {
                it is VpnClientState.Connected || it is VpnClientState.Disconnected
            }
        }
        Host.notification?.let {
            val extras = it.extras
            println(
                "[host] notification: \"${extras.getString(Notification.EXTRA_TITLE)}\" / " +
                    "\"${extras.getString(Notification.EXTRA_TEXT)}\", action \"${it.actions.joinToString { a -> a.title }}\""
            )
        }
        return activity.states.last()
    }

    /** An app's TCP connection to the stand-in server, through VpnThread, TcpServer and the tunnel. */
    private fun exchange(path: String) {
        val appPort = Host.freePort()
        Host.deviceWrite(Host.tcpPacket(VPN_ADDRESS, appPort, LOOPBACK, Host.stubPort, TcpHeader.SYN.toInt()))
        val serverPort = Host.port(Host.deviceRead(), 2)
        Host.deviceWrite(Host.tcpPacket(VPN_ADDRESS, serverPort, LOOPBACK, appPort, (TcpHeader.SYN + TcpHeader.ACK)))
        Host.deviceRead()
        Host.deliver(appPort, serverPort).use { socket ->
            val request = "GET $path HTTP/1.1\r\nHost: $LOOPBACK\r\nConnection: close\r\n\r\n"
            socket.getOutputStream().write(request.toByteArray())
            println("[host] sent ${request.length} bytes through the tunnel:\n$request")
            val answer = socket.getInputStream().readBytes()
            println("[host] received ${answer.size} bytes through the tunnel:\n${String(answer)}")
        }
    }
}
