/*
 * Holds a tunneling hash and URL, a connection-manager URL and login credentials; in JSON, the
 * first three use the short keys hash, tun and conn.
 */
package io.galmefen.vpnclient.models

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class ServiceSettings(
    @Json(name = "hash") val tunnelingHash: String,
    @Json(name = "tun") val tunnelingUrl: String,
    @Json(name = "conn") val connManagerUrl: String,
    @Json(name = "password") val password: String,
    @Json(name = "username") val username: String
) : Parcelable
