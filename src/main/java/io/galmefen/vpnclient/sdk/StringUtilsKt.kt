package io.galmefen.vpnclient.sdk

import java.util.Date

internal inline fun String.concat(str: String) = this + str

internal inline fun String.prepend(str: String) = str + this

/**
 * Both null and an empty string give null. Any other value is returned unchanged.
 */
fun emptyToNull(s: String?) = if (s.isNullOrEmpty()) null else s

fun String.sha256(): String = digest("SHA-256")

fun currentTimeMillis(): Long = Date().time
