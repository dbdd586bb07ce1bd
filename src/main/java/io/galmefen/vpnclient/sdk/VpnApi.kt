/*
 * Both calls suspend and return bodies decoded by the client's converter; a non-2xx answer or a
 * network fault is thrown as an exception.
 */
package io.galmefen.vpnclient.sdk

import io.galmefen.vpnclient.models.ServiceSettings
import io.galmefen.vpnclient.rest.models.Country
import retrofit2.http.GET

/**
 * PathParamInterceptor fills the {apiVersion} and {clientId} segments.
 */
interface VpnApi {
    @GET("{apiVersion}/{clientId}/countries")
    suspend fun getCountries(): List<Country>

    @GET("{apiVersion}/{clientId}/settings")
    suspend fun getSettings(): ServiceSettings
}
