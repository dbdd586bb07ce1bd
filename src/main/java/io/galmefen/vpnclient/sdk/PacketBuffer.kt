/*
 * Reads and writes big-endian integers in a byte array at positions relative to offset, and
 * computes a 16-bit one's-complement checksum over a range of it. sumOfWords adds the range as
 * unsigned 16-bit words. checksum adds that total to an initial value, folds the carries back in
 * and inverts the result.
 */
package io.galmefen.vpnclient.sdk

abstract class PacketBuffer(val data: ByteArray, val offset: Int) {
    /**
     * With an odd length, the last byte is added as a high byte, so a trailing 0xAB counts as
     * 0xAB00.
     */
    internal fun sumOfWords(start: Int, length: Int): Long {
        var start = start
        var length = length
        var sum: Long = 0
        while (length > 1) {
            sum += getShort(start).toInt().and(0xFFFF).toLong()
            start += 2
            length -= 2
        }
        if (length > 0) {
            sum += getByte(start).toInt().and(0xFF)
                .shl(8).toLong()
        }

        return sum
    }

    protected fun checksum(initial: Long, start: Int, length: Int): Short {
        var sum = initial + sumOfWords(start, length)
        var carry = sum.shr(16) // right-most 16 bits +
        // left-most 16 bits
        while (carry > 0) {
            sum = sum.and(0xFFFF) + carry
            carry = sum.shr(16)
        }
        return sum.inv().toShort()
    }


    protected fun getByte(index: Int): Byte {
        return data[offset + index]

    }

    protected fun setByte(index: Int, b: Byte) {

        data[offset + index] = b

    }

    /**
     * Combines four bytes, most significant first; masking each with 0xFF stops negative bytes
     * from sign-extending into the higher bits.
     */
    protected fun getInt(index: Int): Int {
        val i = offset + index
        return data[i].toInt()
            .and(0xFF)
            .shl(24) or data[i + 1].toInt()
            .and(0xFF)
            .shl(16) or data[i + 2].toInt()
            .and(0xFF)
            .shl(8) or data[i + 3].toInt()
            .and(0xFF)
    }

    protected fun getShort(index: Int): Short {
        val i = offset + index
        return (data[i].toInt()
            .and(0xFF)
            .shl(8) or data[i + 1].toInt()
            .and(0xFF)
            ).toShort()
    }

    protected fun setShort(index: Int, s: Short) {
        val i = offset + index
        data[i] = s.toInt().shr(8).toByte()
        data[i + 1] = s.toByte()
    }

    protected fun setInt(index: Int, value: Int) {
        val i = offset + index
        data[i] = value.shr(24).toByte()
        data[i + 1] = value.shr(16).toByte()
        data[i + 2] = value.shr(8).toByte()
        data[i + 3] = value.toByte()
    }
}
