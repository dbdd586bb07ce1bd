/*
 * Formats one byte as two lowercase hex digits, e.g. -1 becomes ff.
 */
package io.galmefen.vpnclient.sdk

internal object HexByteFormatter {
    fun Byte.formatHexByte(): CharSequence {
        return String.format("%02x", this)
    }
}
