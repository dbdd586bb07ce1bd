/*
 * Holds the notification text and a country string for a connection, readable from JSON and
 * writable to an Android Parcel.
 */
package io.galmefen.vpnclient.models

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class ConnectionSettings(val notificationSettings: NotificationSettings, @Json(name = "country") val country: String) : Parcelable
