/*
 * Each test starts the local server, points the SDK's REST calls at it and builds the example
 * activity. tearDown disconnects and waits until the service is gone, so the next test starts from
 * Disconnected. Tests drive the activity through Host, which answers consent, runs the service and
 * plays the device side of the VPN. They then compare the states recorded after a mark.
 */
package io.galmefen.vpnclient

import android.os.Looper
import io.galmefen.vpnclient.example.ExampleActivity
import io.galmefen.vpnclient.example.Host
import io.galmefen.vpnclient.models.ServiceSettings
import io.galmefen.vpnclient.models.VpnClientState
import io.galmefen.vpnclient.models.VpnClientState.Connected
import io.galmefen.vpnclient.models.VpnClientState.Disconnected
import io.galmefen.vpnclient.rest.models.Country
import io.galmefen.vpnclient.rest.requests.GalmefenRequestCallback
import io.galmefen.vpnclient.sdk.SettingsCache
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.time.Duration

/** The app's jobs through the example app, the stand-in server and the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private lateinit var activity: ExampleActivity

    /**
     * FR has two entries in the relay file below and JP one, hence FR with 2 before JP with 1.
     */
    private val relayCountries = listOf(Country(2, "FR"), Country(1, "JP"))

    @Before
    fun setUp() {
        val relays = File.createTempFile("relays", ".json").apply {
            writeText("""[{"country": "FR"}, {"country": "JP"}, {"country": "FR"}]""")
        }
        // startStub starts the server only once per process, so only the first setUp's file is
        // served; every setUp writes the same list.
        Host.startStub(relays)
        Host.pointSdkAt(Host.stubPort)
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        activity.disconnect()
        Host.waitFor("the service to stop") { !Host.isServiceRunning }
    }

    private fun states(from: Int) = activity.states.drop(from).map { activity.describe(it) }

    /**
     * Waits, pumping the main looper, until either method answers, and asserts the answer came on
     * the main thread.
     */
    private fun countriesByCallback(): Result<List<Country>> {
        var answer: Result<List<Country>>? = null
        var onMain = false
        VpnClientAPI().getCountryList(object : GalmefenRequestCallback<List<Country>> {
            override fun onResult(result: List<Country>) = answered(Result.success(result))

            override fun onError(error: Throwable) = answered(Result.failure(error))

            fun answered(result: Result<List<Country>>) {
                onMain = Looper.myLooper() == Looper.getMainLooper()
                answer = result
            }
        })
        Host.waitFor("the callback") { answer != null }
        assertTrue(onMain)
        return answer!!
    }

    @Test
    fun countriesComeFromTheRelayList() {
        assertEquals(relayCountries, runBlocking { VpnClientAPI().getCountryList() })
        assertEquals(relayCountries, countriesByCallback().getOrThrow())
        // Nothing listens on that port, so both forms must fail with an IOException.
        Host.pointSdkAt(Host.freePort())
        assertTrue(runCatching { runBlocking { VpnClientAPI().getCountryList() } }.exceptionOrNull() is IOException)
        assertTrue(countriesByCallback().exceptionOrNull() is IOException)
    }

    @Test
    fun connectReachesConnectedWithDisconnectNotification() {
        val seen = activity.states.size
        Host.connect(activity, "FR")
        assertEquals(listOf("Connecting", "Ready", "Connected"), states(seen))
        assertEquals(listOf("Disconnect"), Host.notification!!.actions.map { it.title.toString() })
    }

    @Test
    fun failedConnectsEndDisconnectedWithTheirReason() {
        val seen = activity.states.size
        Host.connect(activity, "XX")
        // This intent carries no settings extra, which gives the second reason; seen + 2 waits for
        // the third state.
        activity.startService(VpnGateway.getIntent(activity, VpnGatewayService.ACTION_CONNECT))
        Host.waitFor("the second answer") { activity.states.size > seen + 2 }
        assertEquals(
            listOf("Connecting", "Disconnected \"Gateway not ready\"", "Disconnected \"Connection settings unavailable\""),
            states(seen)
        )
    }

    @Test
    fun refusedCredentialsStopTheService() {
        val conn = "http://127.0.0.1:${Host.stubPort}/conn"
        // Cached settings the server's /conn refuses end as a plain Disconnected, and the service
        // stops itself.
        SettingsCache(activity).saveSettings(ServiceSettings("hash", conn, conn, "wrong", "nobody"))
        val seen = activity.states.size
        Host.connect(activity, "FR")
        Host.waitFor("the service to stop") { !Host.isServiceRunning }
        assertEquals(listOf("Connecting", "Disconnected"), states(seen))
    }

    @Test
    fun trafficIsRewrittenAndTunneled() {
        Host.connect(activity, "FR")
        val connection = Host.openConnection(Host.stubPort)
        val appPort = Host.port(connection.packetsIn[0], 0)
        val serverPort = connection.socket.port
        assertEquals(
            listOf(
                "127.0.0.1:$appPort -> 10.1.1.1:$serverPort SYN, checksums valid",
                "127.0.0.1:${Host.stubPort} -> 10.1.1.1:$appPort SYN+ACK, checksums valid",
            ),
            connection.packetsOut.map(Host::describe)
        )
        val answer = connection.socket.use { Host.fetch(it, "/api/v1/1/jobs/countries") }
        // The body is chunked, so the JSON ends with the terminating zero-size chunk.
        assertTrue(answer, answer.endsWith("""[{"servers":2,"country":"FR"},{"servers":1,"country":"JP"}]""" + "\r\n0\r\n\r\n"))
    }

    @Test
    fun uploadBeforeTheTunnelConnectsReachesAHighPortWhole() {
        val loopback = InetAddress.getByName(Host.LOOPBACK)
        val remote = (40000..65535).firstNotNullOf { runCatching { ServerSocket(it, 1, loopback) }.getOrNull() }
        // Byte i is i mod 251, so a lost, extra or misordered byte fails the comparison;
        // readNBytes returns fewer bytes if the stream ends early.
        val upload = ByteArray(200_000) { (it % 251).toByte() }
        Host.connect(activity, "FR")
        Host.openConnection(remote.localPort).socket.use { app ->
            app.getOutputStream().write(upload)
            remote.soTimeout = 10_000
            val received = remote.accept().use { it.soTimeout = 10_000; it.getInputStream().readNBytes(upload.size) }
            assertTrue(upload.contentEquals(received))
        }
        remote.close()
    }

    @Test
    fun tunnelThatNeverConnectsIsClosedAfterTheTimeout() {
        Host.connect(activity, "FR")
        Host.openConnection(Host.stubPort).socket.use { app ->
            app.soTimeout = 10
            // Each poll advances the main looper's clock by one second. The 10 ms read timeout
            // keeps the poll short, and -1 means the SDK closed the connection.
            Host.waitFor("the tunnel to close") {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                try { app.getInputStream().read() == -1 } catch (e: SocketTimeoutException) { false }
            }
        }
    }

    @Test
    fun disconnectAndNotificationActionStopTheService() {
        // The same check runs twice, disconnecting from the app and then through the notification
        // action; both must stop the service and leave Disconnected.
        for (disconnect in listOf({ activity.disconnect() }, { Host.tapNotificationAction("Disconnect") })) {
            assertTrue(Host.connect(activity, "FR") is Connected)
            disconnect()
            Host.waitFor("the service to stop") { !Host.isServiceRunning }
            assertTrue(VpnGateway.state.value is Disconnected)
        }
    }
}
