package io.galmefen.vpnclient

import android.content.Context
import androidx.annotation.Keep

/**
 * Holds what the SDK needs from the app. initialize must run before any other SDK call.
 */
@Keep
object VpnClientSdk {
    var appContext: Context? = null
        private set

    var clientId: String? = null
        private set

    fun initialize(context: Context, clientId: String) {
        appContext = context.applicationContext
        this.clientId = clientId
    }
}
