package io.galmefen.vpnclient.sdk

/**
 * An IPv4 header. parse() reads its length, which stays negative for bytes that are no IPv4
 * header.
 */
class IpHeader(data: ByteArray, offset: Int) : PacketBuffer(data, offset) {
    companion object {
        const val VERSION_LENGTH = 0
        const val TOTAL_LENGTH = 2
        const val PROTOCOL = 9
        const val SOURCE_ADDRESS = 12
        const val DESTINATION_ADDRESS = 16
    }

    var headerLength = -1
        private set

    val totalLength: Int
        get() = getShort(TOTAL_LENGTH).toInt() and 0xFFFF

    val protocol: Int
        get() = getByte(PROTOCOL).toInt() and 0xFF

    var sourceAddress: Int
        get() = getInt(SOURCE_ADDRESS)
        set(value) { setInt(SOURCE_ADDRESS, value) }

    var destinationAddress: Int
        get() = getInt(DESTINATION_ADDRESS)
        set(value) { setInt(DESTINATION_ADDRESS, value) }

    fun parse() {
        val versionLength = getByte(VERSION_LENGTH).toInt() and 0xFF
        // upper 4 bits: version 4; lower 4 bits: the header length in 32-bit words, at least 5
        headerLength = if (versionLength shr 4 == 4 && versionLength and 0x0F >= 5) (versionLength and 0x0F) * 4 else -1
    }
}
