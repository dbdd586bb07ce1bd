/*
 * Resolves service settings through fetchAsync from AsyncManager, preferring a fresh cache entry,
 * then the network API, then an expired cache entry. Network results are saved to the cache before
 * they are returned. Network failures are logged and turned into null rather than thrown.
 */
package io.galmefen.vpnclient.sdk

import android.content.Context
import io.galmefen.vpnclient.models.ServiceSettings
import io.galmefen.vpnclient.rest.AsyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ServiceSettingsManager : AsyncManager<ServiceSettings>() {
    // fresh cache first, then the network (which refreshes the cache), then any stale cache entry
    fun fetchSettingsAsync(context: Context) = fetchAsync {
        val cache = SettingsCache(context)
        loadCachedSettings(cache, ignoreExpiry = false)?.let { return@fetchAsync it }
        fetchFromNetwork(context)?.also {
            cache.saveSettings(it)
        }?.let { return@fetchAsync it }
        // Reached only when there is no fresh entry and the network gave nothing; yields null if
        // nothing readable is stored.
        loadCachedSettings(cache, ignoreExpiry = true)
    }

    suspend fun fetchSettings(context: Context): ServiceSettings? {
        return fetchSettingsAsync(context).await()
    }

    private suspend fun loadCachedSettings(
        cache: SettingsCache,
        ignoreExpiry: Boolean,
    ): ServiceSettings? {
        return withContext(Dispatchers.IO) {
            cache.getCachedSettings(ignoreExpiry).also { logger.debug("Service Settings loaded successfully from cache: $it") }
        }
    }

    private suspend fun fetchFromNetwork(context: Context): ServiceSettings? {
        // Any Throwable from the call is caught, so the caller falls back to the stale cache.
        return try {
            NetworkClientProvider.client().getSettings().also { logger.debug("Service Settings loaded successfully from Network: $it") }
        } catch (e: Throwable) {
            e.printStackTrace()
            logger.error("Could not load service settings from Network", e)
            null
        }
    }
}
