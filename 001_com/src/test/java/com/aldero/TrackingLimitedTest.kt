/*
 * Checks that AdLoader still loads an ad when tracking is limited before DeviceInfo has ever been
 * initialized. Requests are routed to a fresh AdServer through the proxy properties. The main
 * looper is pumped until the first loader callback arrives or 10 s pass.
 */
package com.aldero

import android.os.Looper
import com.aldero.device.DeviceInfo
import com.aldero.loader.AdLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AdServer

/** In a class of its own, so that nothing has initialized DeviceInfo before the load. */
@RunWith(RobolectricTestRunner::class)
class TrackingLimitedTest {
    /**
     * Started on a free port for each test instance; tearDown stops it.
     */
    private val server = AdServer.start(0)

    @After fun tearDown() {
        server.stop(0)
        System.clearProperty("http.proxyHost")
    }

    @Test
    fun trackingLimitedBeforeTheFirstLoadStillLoadsAnAd() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "" + server.address.port)
        DeviceInfo.setTrackingLimited(true)
        val events = mutableListOf<String>()
        val loader = AdLoader(RuntimeEnvironment.getApplication(), "user-7", 1)
        loader.setLoaderListener(object : AdLoader.LoaderListener {
            override fun onAdFailedToLoad(errorDescription: String) { events += "failed $errorDescription" }
            override fun onAdLoaded() { events += "loaded" }
        })
        loader.loadUnit("unit-a", 3)
        val end = System.currentTimeMillis() + 10000
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Exactly one event: a load, with no failure callback.
        assertEquals(listOf("loaded"), events)
        assertTrue(loader.isLoaded)
        // The size in the title is 0x0 because the device values were never read.
        assertEquals("Ad unit-a 0x0", loader.adTitle)
    }
}
