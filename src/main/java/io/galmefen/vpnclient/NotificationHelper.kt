/*
 * Builds the foreground notification shown while the VPN service runs, with one action that sends
 * the disconnect intent back to VpnGatewayService. Each build first registers a minimum-importance
 * channel on Android O and later, then fills the title, text and action label from the given
 * settings.
 */
package io.galmefen.vpnclient

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import io.galmefen.vpnclient.extensions.requireAppContext
import io.galmefen.vpnclient.models.NotificationSettings

object NotificationHelper {

    private const val CHANNEL_ID = "io.galmefen.vpn"
    private const val CHANNEL_NAME = "General"

    fun buildNotification(
        context: Context,
        settings: NotificationSettings
    ): Notification {
        createChannel(context)
        // A null disconnectText falls back to the R.string.disconnect resource; title and content
        // are passed through as given.
        val action = settings.disconnectText ?: context.getText(R.string.disconnect)
        return NotificationCompat
            .Builder(context, CHANNEL_ID)
            .addAction(
                NotificationCompat.Action(
                    null,
                    action,
                    NotificationHelper.createDisconnectAction(context)
                )
            )
            .setContentText(settings.content)
            .setContentTitle(settings.title)
            .setSmallIcon(requireAppContext().applicationInfo.icon)
            .build()
    }

    private fun createChannel(context: Context) {
        // Notification channels exist only from API 26, so older versions skip registration and
        // the builder's channel ID has no effect there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_MIN
        )
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Registering the same channel ID on every build does not add a second channel; the
        // existing one is kept.
        notificationManager.createNotificationChannel(channel)
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun createDisconnectAction(context: Context): PendingIntent {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        // FLAG_IMMUTABLE lets the system deliver the intent but not alter it.
        return PendingIntent.getService(
            context,
            0,
            VpnGateway.getIntent(context, VpnGatewayService.ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
