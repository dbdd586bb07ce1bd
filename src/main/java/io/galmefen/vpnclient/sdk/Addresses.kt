package io.galmefen.vpnclient.sdk

/**
 * Dotted IPv4 text to its Int value, in network order, and back.
 */
object Addresses {
    fun ipToInt(ip: String): Int = ip.split('.').fold(0) { value, part -> value shl 8 or part.toInt() }

    fun toIpString(ip: Int) = (24 downTo 0 step 8).joinToString(".") { (ip ushr it and 0xFF).toString() }
}
