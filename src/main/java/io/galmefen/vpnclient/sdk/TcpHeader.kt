/*
 * Gives typed access to a TCP header that starts at a given offset in a packet buffer, using the
 * field offsets in the companion. Ports and checksum can be written, while sequence,
 * acknowledgement, header length and flags are read-only. isChecksumValid needs the enclosing
 * IpHeader to build the pseudo header. It also leaves the recomputed checksum written into the
 * buffer.
 */
package io.galmefen.vpnclient.sdk

class TcpHeader(data: ByteArray, offset: Int) : PacketBuffer(data, offset) {
    companion object {
        const val SRC_PORT = 0
        const val DST_PORT = 2
        const val SEQ_NUMBER = 4
        const val ACK_NUMBER = 8
        const val DATA_OFFSET = 12
        const val FLAGS_OFFSET = 13
        const val WINDOW_OFFSET = 14
        const val CHECKSUM_OFFSET = 16
        const val URGENT_OFFSET = 18
        /**
         * Bit masks for the flags byte, e.g. flags 0x12 means SYN and ACK are both set.
         */
        const val FIN: Byte = 0x01
        const val SYN: Byte = 0x02
        const val RST: Byte = 0x04
        const val PSH: Byte = 0x08
        const val ACK: Byte = 0x10
        const val URG: Byte = 0x20
    }

    var srcPort: Short
        get() = getShort(SRC_PORT)
        set(value) { setShort(SRC_PORT, value) }

    var dstPort: Short
        get() = getShort(DST_PORT)
        set(value) { setShort(DST_PORT, value) }

    val seqNumber: Int
        get() = getInt(SEQ_NUMBER)

    val ackNumber: Int
        get() = getInt(ACK_NUMBER)

    val headerLength: Int
        get() {
            // upper 4 bits hold the header length in 32-bit words
            val dataOffset = getByte(DATA_OFFSET).toInt() and 0xFF
            // E.g. a byte of 0x50 gives 5 words, which is 20 bytes.
            return (dataOffset shr 4) * 4
        }

    val flags: Byte
        get() = getByte(FLAGS_OFFSET)

    var checksum: Short
        get() = getShort(CHECKSUM_OFFSET)
        set(value) { setShort(CHECKSUM_OFFSET, value) }

    fun isChecksumValid(ipHeader: IpHeader): Boolean {
        ipHeader.parse()

        if (ipHeader.headerLength < 0) {
            return false
        }

        // pseudo header: source and destination addresses, protocol and length
        var sum = ipHeader.sumOfWords(12, 8)
        sum += ipHeader.protocol and 0xFF
        val segmentLength = ipHeader.totalLength - ipHeader.headerLength
        sum += segmentLength

        val oldChecksum = checksum
        // The checksum field must be zero while summing, otherwise its old value would be folded
        // into the result.
        checksum = 0
        val newChecksum = checksum(sum, 0, segmentLength)
        checksum = newChecksum

        return oldChecksum == newChecksum
    }
}
