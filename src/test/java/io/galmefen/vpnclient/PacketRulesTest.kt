/*
 * Checks three rules that run without Android: TCP checksum validation, lookups in NatSessionMap,
 * and the missing-key and null-key errors of the Moshi adapters. Packets are built with
 * Host.tcpPacket and read back through IpHeader and TcpHeader. The adapters share one Moshi that
 * reads NotificationSettings from a plain string. The tests share no state.
 */
package io.galmefen.vpnclient

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import io.galmefen.vpnclient.example.Host
import io.galmefen.vpnclient.models.ConnectionSettingsJsonAdapter
import io.galmefen.vpnclient.models.NotificationSettings
import io.galmefen.vpnclient.models.ServiceSettingsJsonAdapter
import io.galmefen.vpnclient.rest.models.CountryJsonAdapter
import io.galmefen.vpnclient.sdk.IpHeader
import io.galmefen.vpnclient.sdk.NatSession
import io.galmefen.vpnclient.sdk.NatSessionMap
import io.galmefen.vpnclient.sdk.TcpHeader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the jobs that need no Android: checksums, NAT keys, JSON. */
class PacketRulesTest {
    /**
     * Reads the IP header at offset 0 and the TCP header at offset 20, so it only fits an IPv4
     * header of 20 bytes with no options.
     */
    private fun checksumValid(packet: ByteArray) = TcpHeader(packet, 20).isChecksumValid(IpHeader(packet, 0))

    @Test
    fun tcpChecksumCoversOptionsAndPayload() {
        // TCP option kind 2 (MSS) with length 4 and value 0x05B4, which is 1460, so the checksum
        // has to cover option bytes too.
        val mss = byteArrayOf(2, 4, 5, 0xB4.toByte())
        val packet = Host.tcpPacket("10.1.1.1", 40000, "127.0.0.1", 18080, TcpHeader.ACK.toInt(), "hello".toByteArray(), mss)
        // Kept before the packet is corrupted, for comparison afterwards.
        val good = packet.copyOf()
        assertTrue(checksumValid(packet))
        // Offset 36 is byte 16 of the TCP header, where the checksum field starts, so the stored
        // checksum is off by one.
        packet[36] = (packet[36] + 1).toByte()
        assertFalse(checksumValid(packet))
        // the bad checksum was replaced by the one computed independently
        assertArrayEquals(good, packet)
        packet[0] = 0x60 // IPv6: no IPv4 header to sum
        assertFalse(checksumValid(packet))
    }

    @Test
    fun natSessionMapAnswersShortKeysOnly() {
        val map = NatSessionMap()
        val session = NatSession(5, 1, 80)
        val other = NatSession(6, 2, 81)
        map[5.toShort()] = session
        @Suppress("UNCHECKED_CAST") val anyKeys = map as MutableMap<Any, Any?>
        assertSame(session, map[5.toShort()])
        // An Int 5 boxes to an Integer, which never equals the Short key 5, so the lookup misses.
        assertNull(anyKeys[5])
        assertFalse(anyKeys.containsKey(5))
        // A Long key also misses, so the default comes back.
        assertSame(other, anyKeys.getOrDefault(5L, other))
        // Removing by an Int key returns null and leaves the entry in place.
        assertNull(anyKeys.remove(5))
        // Two-argument remove needs both key and value to match, and a String never equals the
        // stored session.
        assertFalse(anyKeys.remove(5.toShort(), "session"))
        assertFalse(map.remove(5.toShort(), other))
        // Only the same key with the same stored session removes the entry; the earlier attempts
        // removed nothing.
        assertTrue(map.remove(5.toShort(), session))
        assertTrue(map.isEmpty())
    }

    @Test
    fun adaptersRejectMissingAndNullKeys() {
        // ConnectionSettings nests NotificationSettings, which has no adapter of its own
        val moshi = Moshi.Builder().add(object {
            // The one JSON string fills both constructor arguments; toJson writes back only the
            // title.
            @FromJson fun fromJson(title: String) = NotificationSettings(title, title)
            @ToJson fun toJson(settings: NotificationSettings) = settings.title
        }).build()
        // Returns the message of the JsonDataException that fromJson must throw; assertThrows
        // fails the test if none is thrown.
        fun error(adapter: JsonAdapter<*>, json: String) =
            assertThrows(JsonDataException::class.java) { adapter.fromJson(json) }.message

        val country = CountryJsonAdapter(moshi)
        // The message names the Kotlin property and, because it differs, the JSON key it is read
        // from; "$" is the document root.
        assertEquals("Required value 'activePeers' (JSON name 'servers') missing at \$", error(country, """{"country":"DE"}"""))
        assertEquals(
            "Non-null value 'country' was null at \$.country",
            error(country, """{"servers":1,"country":null}""")
        )
        val settings = ServiceSettingsJsonAdapter(moshi)
        // All five keys are present here, and each failing case below drops or nulls exactly one
        // of them.
        val full = """{"hash":"h","tun":"t","conn":"c","password":"p","username":"u"}"""
        assertEquals("u", settings.fromJson(full)!!.username)
        assertEquals(
            "Required value 'connManagerUrl' (JSON name 'conn') missing at \$",
            error(settings, full.replace(""""conn":"c",""", ""))
        )
        assertEquals(
            "Non-null value 'tunnelingHash' (JSON name 'hash') was null at \$.hash",
            error(settings, full.replace("\"h\"", "null"))
        )
        val connection = ConnectionSettingsJsonAdapter(moshi)
        assertEquals("DE", connection.fromJson("""{"notificationSettings":"VPN","country":"DE"}""")!!.country)
        // No JSON name appears in the message because the property and the key have the same name.
        assertEquals("Required value 'notificationSettings' missing at \$", error(connection, """{"country":"DE"}"""))
        assertEquals("Non-null value 'country' was null at \$.country", error(connection, """{"notificationSettings":"VPN","country":null}"""))
    }
}
