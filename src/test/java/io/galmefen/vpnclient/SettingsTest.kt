/*
 * Checks where service settings come from: SettingsCache expires entries after thirty seconds, and
 * ServiceSettingsManager takes a fresh cache first, then the stub server, then a stale cache.
 * Before each test the stub is started and the SDK is initialized with the id "settings-test". age
 * back-dates the stored timestamp in preferences. fetch clears the manager and waits until its
 * deferred result completes.
 */
package io.galmefen.vpnclient

import io.galmefen.vpnclient.example.Host
import io.galmefen.vpnclient.extensions.preferences
import io.galmefen.vpnclient.models.ServiceSettings
import io.galmefen.vpnclient.sdk.ServiceSettingsManager
import io.galmefen.vpnclient.sdk.SettingsCache
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * lazy delays building the cache until a test first uses it, which is after setUp.
     */
    private val cache by lazy { SettingsCache(app) }
    private val cached = ServiceSettings("hash", "http://127.0.0.1/tun", "http://127.0.0.1/conn", "password", "user")

    @Before
    fun setUp() {
        Host.startStub()
        VpnClientSdk.initialize(app, "settings-test")
    }

    /** Makes the cached entry this old. */
    private fun age(millis: Long) =
        app.preferences().edit().putLong(SettingsCache.SETTINGS_TIME_KEY, System.currentTimeMillis() - millis).commit()

    private fun fetch(): ServiceSettings? {
        ServiceSettingsManager.clear()
        val result = ServiceSettingsManager.fetchSettingsAsync(app)
        // Waiting for completion first means the await inside runBlocking returns at once.
        Host.waitFor("the settings") { result.isCompleted }
        return runBlocking { result.await() }
    }

    @Test
    fun cacheExpiresAfterThirtySeconds() {
        cache.saveSettings(cached)
        age(29_000)
        assertEquals(cached, cache.getCachedSettings(ignoreExpiry = false))
        // At 29,000 ms the entry is still returned; at 30,000 ms it is not. ignoreExpiry returns
        // it either way.
        age(30_000)
        assertNull(cache.getCachedSettings(ignoreExpiry = false))
        assertEquals(cached, cache.getCachedSettings(ignoreExpiry = true))
    }

    @Test
    fun settingsComeFromFreshCacheThenNetworkThenStaleCache() {
        Host.pointSdkAt(Host.freePort())
        // The SDK points at Host.freePort() and nothing is cached yet, so the fetch gives null.
        assertNull(fetch())
        cache.saveSettings(cached)
        Host.pointSdkAt(Host.stubPort)
        // The stub is reachable, but the fresh cache still wins: the username is "user", not the
        // stub's.
        assertEquals(cached, fetch())
        age(60_000)
        val fromNetwork = fetch()!!
        // The stub's username is "client-" followed by the id given to initialize.
        assertEquals("client-settings-test", fromNetwork.username)
        // The network result is saved with a new timestamp, so it counts as fresh again.
        assertEquals(fromNetwork, cache.getCachedSettings(ignoreExpiry = false))
        age(60_000)
        Host.pointSdkAt(Host.freePort())
        // When the network fails, the stale cached entry is used.
        assertEquals(fromNetwork, fetch())
    }
}
