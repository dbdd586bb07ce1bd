/*
 * Holds the notification title and body plus optional disconnect text, which defaults to null when
 * omitted.
 */
package io.galmefen.vpnclient.models

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class NotificationSettings(
    val title: String,
    val content: String,
    val disconnectText: String? = null
) : Parcelable
