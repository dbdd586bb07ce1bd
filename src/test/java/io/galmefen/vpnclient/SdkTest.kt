/*
 * Checks SDK setup under Robolectric. requireAppContext throws until VpnClientSdk.initialize has
 * stored the application, and afterwards it returns that same instance. Each VpnClientState also
 * carries a string resource whose label is resolved through the application's resources.
 */
package io.galmefen.vpnclient

import io.galmefen.vpnclient.extensions.requireAppContext
import io.galmefen.vpnclient.models.VpnClientState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs in a JVM of its own (surefire reuseForks=false), so nothing initialized the SDK before. */
@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appContextIsRequiredUntilInitialize() {
        val error = assertThrows(IllegalArgumentException::class.java) { requireAppContext() }
        assertEquals("You must call VpnClientSdk.initialize() before using the SDK", error.message)
        VpnClientSdk.initialize(app, "client")
        // assertSame requires the very instance passed to initialize, not a wrapper around it.
        assertSame(app, requireAppContext())
    }

    @Test
    fun stateLabelsAreTheStringResources() {
        val states = listOf(
            VpnClientState.Ready(), VpnClientState.Connecting(), VpnClientState.Connected(), VpnClientState.Disconnected()
        )
        // Each state's string is a resource id; the expected labels must stay in the same order as
        // the states list.
        assertEquals(listOf("Ready", "Connecting", "Connected", "Disconnected"), states.map { app.getString(it.string) })
    }
}
