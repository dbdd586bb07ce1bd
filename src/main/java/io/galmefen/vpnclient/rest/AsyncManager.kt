package io.galmefen.vpnclient.rest

import io.galmefen.vpnclient.sdk.AppScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Runs one fetch at a time: callers share the running or finished fetch until clear() drops it.
 */
abstract class AsyncManager<T> {
    private var deferred: Deferred<T?>? = null

    @Synchronized
    fun fetchAsync(block: suspend CoroutineScope.() -> T?): Deferred<T?> =
        deferred ?: AppScope.scope().async(block = block).also { deferred = it }

    @Synchronized
    fun clear() {
        deferred = null
    }
}
