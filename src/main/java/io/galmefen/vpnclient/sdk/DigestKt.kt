/*
 * Hashes bytes, or a string's UTF-8 bytes, with a named MessageDigest algorithm, giving raw bytes
 * or lowercase hex.
 */
package io.galmefen.vpnclient.sdk

import java.security.MessageDigest

fun ByteArray.digest(algorithm: String): ByteArray = MessageDigest.getInstance(algorithm).digest(this)

fun ByteArray.toHexString() = joinToString(separator = "") { with(HexByteFormatter) { it.formatHexByte() } }

fun String.digest(algorithm: String) = toByteArray().digest(algorithm).toHexString()
