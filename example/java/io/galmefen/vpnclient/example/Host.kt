package io.galmefen.vpnclient.example

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Looper
import io.galmefen.vpnclient.VpnGatewayService
import io.galmefen.vpnclient.models.VpnClientState
import io.galmefen.vpnclient.sdk.InterceptorHolder
import io.galmefen.vpnclient.sdk.TcpHeader
import io.galmefen.vpnclient.stubs.ShadowVpnServiceBuilder
import okhttp3.Interceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * The host's part of a run, played as Android, the user and the phone's network stack would:
 * everything that is not the app's or the SDK's own code.
 */
object Host {
    const val LOOPBACK = "127.0.0.1"
    const val VPN_ADDRESS = VpnGatewayService.VPN_ADDRESS

    /** The stand-in server's port. */
    val stubPort = System.getProperty("stub.port", "18080").toInt()

    private var stub: Process? = null
    private var service: ServiceController<VpnGatewayService>? = null

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts stubs/server.js once, on the relay list given or its default one. */
    fun startStub(relays: File? = null) {
        if (stub != null) return
        val builder = ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true)
        builder.environment()["STUB_PORT"] = stubPort.toString()
        relays?.let { builder.environment()["STUB_RELAYS"] = it.absolutePath }
        val process = builder.start()
        stub = process
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        val first = output.readLine()
        check(first?.contains("listening") == true) { "the stand-in server did not start: $first" }
        println(first)
        thread(isDaemon = true) { output.forEachLine { println(it) } }
    }

    /** Points the SDK's REST calls at 127.0.0.1:port, as protocol.md tells a caller to. */
    fun pointSdkAt(port: Int) {
        InterceptorHolder.interceptor = Interceptor { chain ->
            val request = chain.request()
            val url = request.url.newBuilder().scheme("http").host(LOOPBACK).port(port).build()
            chain.proceed(request.newBuilder().url(url).build())
        }
    }

    /** A port on 127.0.0.1 where nothing listens. */
    fun freePort() = ServerSocket(0, 1, InetAddress.getByName(LOOPBACK)).use { it.localPort }

    /** Lets Android run (main looper, services) until done() holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** Android starts each service the SDK asked for, and destroys one that stopped itself. */
    private fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service
                ?: Robolectric.buildService(VpnGatewayService::class.java, intent).create().also { service = it }
            println("[host] service started: ${intent.action}")
            controller.withIntent(intent).startCommand(0, 1)
        }
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
            ShadowVpnServiceBuilder.close()
            println("[host] service stopped")
        }
    }

    val isServiceRunning get() = service != null

    /** Makes VpnService.prepare ask for the user's consent, as on a first connect. */
    fun requireConsent() = ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))

    /** The user answers the consent prompt that the activity launched. */
    fun answerConsent(activity: Activity) {
        val prompt = shadowOf(activity).nextStartedActivityForResult ?: error("no consent prompt")
        println("[host] VPN consent prompt answered OK")
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null)
    }

    /** The service's foreground notification, or null. */
    val notification: Notification? get() = service?.let { shadowOf(it.get()).lastForegroundNotification }

    /** The user taps the notification's action with this title. */
    fun tapNotificationAction(title: String) {
        val action = notification?.actions?.find { it.title.toString() == title } ?: error("no action $title")
        println("[host] notification action tapped: $title")
        action.actionIntent.send()
    }

    /** The app connects; the user consents; the state settles, and is returned. */
    fun connect(activity: ExampleActivity, country: String?): VpnClientState {
        val seen = activity.states.size
        requireConsent()
        activity.connect(country)
        waitFor("the consent prompt") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        answerConsent(activity)
        waitFor("the state to settle") {
            activity.states.size > seen && activity.states.last().let {
                it is VpnClientState.Connected || it is VpnClientState.Disconnected
            }
        }
        notification?.let {
            val extras = it.extras
            println(
                "[host] notification: \"${extras.getString(Notification.EXTRA_TITLE)}\" / " +
                    "\"${extras.getString(Notification.EXTRA_TEXT)}\", action \"${it.actions.joinToString { a -> a.title }}\""
            )
        }
        return activity.states.last()
    }

    /** The packets of a TCP handshake through the VPN, and the connection the kernel delivered. */
    class Connection(val packetsIn: List<ByteArray>, val packetsOut: List<ByteArray>, val socket: Socket)

    /**
     * The app opens a TCP connection to 127.0.0.1:port: its SYN goes into the VPN, and comes out
     * rewritten to TcpServer; TcpServer's answer goes in, and comes out as the remote's.
     */
    fun openConnection(port: Int): Connection {
        val appPort = freePort()
        val syn = tcpPacket(VPN_ADDRESS, appPort, LOOPBACK, port, TcpHeader.SYN.toInt())
        deviceWrite(syn)
        val synOut = deviceRead()
        val serverPort = port(synOut, 2)
        val reply = tcpPacket(VPN_ADDRESS, serverPort, LOOPBACK, appPort, TcpHeader.SYN + TcpHeader.ACK)
        deviceWrite(reply)
        return Connection(listOf(syn, reply), listOf(synOut, deviceRead()), deliver(appPort, serverPort))
    }

    /** An HTTP GET of path on the connection; the whole answer. */
    fun fetch(socket: Socket, path: String): String {
        val request = "GET $path HTTP/1.1\r\nHost: $LOOPBACK\r\nConnection: close\r\n\r\n"
        socket.getOutputStream().write(request.toByteArray())
        println("[host] sent ${request.length} bytes through the tunnel:\n$request")
        return String(socket.getInputStream().readBytes()).also {
            println("[host] received ${it.length} bytes through the tunnel:\n$it")
        }
    }

    /** The phone's network stack writes a packet into the VPN interface. */
    fun deviceWrite(packet: ByteArray) {
        println("[host] device -> VPN: ${describe(packet)}")
        ShadowVpnServiceBuilder.device().write(ByteBuffer.wrap(packet))
    }

    /** The phone's network stack reads the next packet that VpnThread wrote. */
    fun deviceRead(): ByteArray {
        val packet = DatagramPacket(ByteArray(Short.MAX_VALUE.toInt()), Short.MAX_VALUE.toInt())
        ShadowVpnServiceBuilder.device().socket().apply { soTimeout = 5_000 }.receive(packet)
        return packet.data.copyOf(packet.length).also { println("[host] VPN -> device: ${describe(it)}") }
    }

    /** The TCP connection the kernel delivers for a rewritten SYN: from 127.0.0.1:sourcePort. */
    fun deliver(sourcePort: Int, serverPort: Int) = Socket().apply {
        reuseAddress = true
        bind(InetSocketAddress(LOOPBACK, sourcePort))
        connect(InetSocketAddress(LOOPBACK, serverPort), 5_000)
        soTimeout = 20_000
    }

    /** An IPv4/TCP packet with valid checksums. */
    fun tcpPacket(
        source: String, sourcePort: Int, destination: String, destinationPort: Int,
        flags: Int, payload: ByteArray = ByteArray(0), options: ByteArray = ByteArray(0),
    ): ByteArray {
        val tcpLength = 20 + options.size + payload.size
        val packet = ByteBuffer.allocate(20 + tcpLength)
            .put(0x45).put(0).putShort((20 + tcpLength).toShort()).putInt(0).put(64).put(6).putShort(0)
            .put(address(source)).put(address(destination))
            .putShort(sourcePort.toShort()).putShort(destinationPort.toShort()).putInt(1).putInt(0)
            .put(((5 + options.size / 4) shl 4).toByte()).put(flags.toByte()).putShort(-1).putInt(0)
            .put(options).put(payload)
        packet.putShort(10, onesComplement(sumOfWords(packet.array(), 0, 20)))
        packet.putShort(36, onesComplement(tcpSum(packet.array())))
        return packet.array()
    }

    fun port(packet: ByteArray, at: Int) = ByteBuffer.wrap(packet).getShort(20 + at).toInt() and 0xFFFF

    fun address(packet: ByteArray, at: Int) = packet.copyOfRange(at, at + 4).joinToString(".") { (it.toInt() and 0xFF).toString() }

    /** Both checksums, computed here from the bytes alone. */
    fun checksumsValid(packet: ByteArray) =
        sumOfWords(packet, 0, 20).fold() == 0xFFFF && tcpSum(packet).fold() == 0xFFFF

    fun describe(packet: ByteArray): String {
        val flags = listOf("FIN", "SYN", "RST", "PSH", "ACK").filterIndexed { bit, _ -> packet[33].toInt() shr bit and 1 == 1 }
        return "${address(packet, 12)}:${port(packet, 0)} -> ${address(packet, 16)}:${port(packet, 2)} " +
            "${flags.joinToString("+")}, checksums ${if (checksumsValid(packet)) "valid" else "INVALID"}"
    }

    private fun address(text: String) = text.split('.').map { it.toInt().toByte() }.toByteArray()

    /** TCP's sum: pseudo-header (addresses, protocol, segment length) and the whole segment. */
    private fun tcpSum(packet: ByteArray) =
        sumOfWords(packet, 12, 8) + 6 + (packet.size - 20) + sumOfWords(packet, 20, packet.size - 20)

    private fun sumOfWords(bytes: ByteArray, start: Int, length: Int) = (start until start + length step 2).sumOf { i ->
        ((bytes[i].toInt() and 0xFF) shl 8) + if (i + 1 < start + length) bytes[i + 1].toInt() and 0xFF else 0
    }

    private fun Int.fold(): Int {
        var sum = this
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum ushr 16)
        return sum
    }

    private fun onesComplement(sum: Int) = sum.fold().inv().toShort()
}
