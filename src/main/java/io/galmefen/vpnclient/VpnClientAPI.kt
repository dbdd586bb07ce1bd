package io.galmefen.vpnclient

import androidx.annotation.Keep
import io.galmefen.vpnclient.rest.models.Country
import io.galmefen.vpnclient.rest.requests.GalmefenRequestCallback
import io.galmefen.vpnclient.sdk.NetworkClientProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VpnClientAPI {

    private val coroutineScope by lazy { MainScope() }

    @Keep
    suspend fun getCountryList(): List<Country> {
        // A failure, including cancellation, is thrown to the caller.
        return withContext(Dispatchers.IO) {
            NetworkClientProvider.client().getCountries()
        }
    }

    @Keep
    fun getCountryList(callback: GalmefenRequestCallback<List<Country>>): Job {
        // MainScope runs the callback on the main thread; onError gets a failed request, or what
        // onResult throws.
        return coroutineScope.launch(CallbackExceptionHandler(callback)) {
            callback.onResult(getCountryList())
        }
    }

}
