/*
 * Pairs a country name with the JSON "servers" count (activePeers), parseable by Moshi and
 * passable between Android components as a Parcelable.
 */
package io.galmefen.vpnclient.rest.models

import android.os.Parcelable

import androidx.annotation.Keep

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import kotlinx.parcelize.Parcelize

@Keep
@JsonClass(generateAdapter = true)
@Parcelize
data class Country(
    @Json(name = "servers") val activePeers: Int,
    @Json(name = "country") val country: String
) :
    Parcelable
