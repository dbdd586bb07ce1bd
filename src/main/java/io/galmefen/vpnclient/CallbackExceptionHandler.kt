/*
 * Reports any exception that escapes a coroutine carrying this element to a country-list request
 * callback, after printing its stack trace.
 */
package io.galmefen.vpnclient

import io.galmefen.vpnclient.rest.models.Country
import io.galmefen.vpnclient.rest.requests.GalmefenRequestCallback
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CallbackExceptionHandler(
    private val callback: GalmefenRequestCallback<List<Country>>
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    /**
     * Coroutines calls this only for uncaught, non-cancellation failures, so a cancelled job never
     * reaches onError.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        callback.onError(exception)
    }
}
