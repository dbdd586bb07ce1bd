/*
 * The outcome of one request: its result goes to onResult, its failure to onError.
 */
package io.galmefen.vpnclient.rest.requests

import androidx.annotation.Keep

@Keep
interface GalmefenRequestCallback<T> {
    fun onResult(result: T)

    fun onError(error: Throwable)
}
