/*
 * Wrappers that run a block and turn any Throwable into a fallback: a default, null, or false.
 */
package io.galmefen.vpnclient.extensions

import androidx.annotation.Keep

inline fun <T> tryOrDefault(defaultValue: T, action: () -> T): T =
    try {
        action()
    } catch (t: Throwable) {
        defaultValue
    }

inline fun <T> tryOrNull(action: () -> T): T? = tryOrDefault(null, action)

inline fun runSucceeds(action: () -> Unit): Boolean =
    tryOrDefault(false) {
        action()
        // Reached only when action returns normally.
        true
    }

@Keep
inline fun <T> onlyIf(condition: Boolean, block: () -> T): T? {
    return if (condition) block() else null
}
