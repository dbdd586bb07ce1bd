/*
 * Stores one ServiceSettings value as JSON in SharedPreferences together with the time it was
 * saved, and treats it as fresh for 30 seconds. Read errors become null instead of exceptions.
 */
package io.galmefen.vpnclient.sdk

import android.content.Context
import android.content.SharedPreferences
import io.galmefen.vpnclient.extensions.preferences
import io.galmefen.vpnclient.models.ServiceSettings
import java.util.Date
import java.util.concurrent.TimeUnit

class SettingsCache(private val context: Context) {

    companion object CacheConfig {
        const val SETTINGS_KEY = "NSVPN_SERVICE_SETTINGS"
        const val SETTINGS_TIME_KEY = "NSVPN_SERVICE_SETTINGS_TIME"

        private val ttlMillis by lazy { TimeUnit.SECONDS.toMillis(30) }
    }

    private val preferences: SharedPreferences by lazy {
        context.preferences()
    }

    /**
     * Defaults to 0 when no time is stored, so a missing timestamp counts as expired.
     */
    private val settingsTime get() = preferences.getLong(SETTINGS_TIME_KEY, 0L)


    // remove the ttl so config will be reloaded
    fun clearExpiry() {
        // After this, reads that honour expiry return null, while the stored settings stay
        // readable with ignoreExpiry.
        preferences.edit {
            it.remove(SETTINGS_TIME_KEY)
        }
    }

    fun getCachedSettings(ignoreExpiry: Boolean): ServiceSettings? {
        if (!ignoreExpiry) {
            if (runCatching { hasExpired() }.getOrElse { return null })
                return null
        }
        return runCatching { readSettings() }.getOrNull()
    }

    private fun readSettings(): ServiceSettings? {
        return runCatching {
            preferences.getOrNull<ServiceSettings>(SETTINGS_KEY).also {
                logger.debug("Config loaded from cache (hasExpired? ${hasExpired()}) = $it")
            }
        }.getOrNull()
    }


    fun saveSettings(config: ServiceSettings): Boolean {
        return runCatching {
            // Success means only that no exception was thrown; the edit helper uses apply, which
            // writes to disk later.
            preferences.edit {
                it.putValue(SETTINGS_KEY, config)
                it.putLong(SETTINGS_TIME_KEY, Date().time)
            }
        }.isSuccess
    }

    /**
     * For settings saved at t, a read at t+29999 ms is fresh and a read at t+30000 ms is expired.
     */
    private fun hasExpired(): Boolean = Date().time - settingsTime >= ttlMillis
}
