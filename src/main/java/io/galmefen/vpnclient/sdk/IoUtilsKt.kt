/*
 * Closes a resource, swallowing any exception, and returns whether close succeeded.
 */
package io.galmefen.vpnclient.sdk

import java.io.Closeable

fun Closeable.closeQuietly() = kotlin.runCatching { close() }.isSuccess
