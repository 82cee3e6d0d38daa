/*
 * Robolectric tests of DeviceInfo and AdLoader. Each test routes HTTP through the proxy system
 * properties to a local server. That server is either AdServer or one from answer(), which returns
 * a fixed reply and logs each query. Loader callbacks and that handler append to events, which the
 * assertions index in order. waitFor pumps the main looper until a condition holds or 10 s pass.
 * DeviceInfo keeps its values between calls, so setUp resets tracking-limited before each test.
 */
package com.aldero

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.aldero.device.DeviceInfo
import com.aldero.loader.AdLoader
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AdServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null
    private val events = mutableListOf<String>()

    /**
     * adLoaderFailures sets the flag to true; resetting it here keeps the tests independent of
     * their order.
     */
    @Before fun setUp() = DeviceInfo.setTrackingLimited(false)

    /**
     * Only the host is cleared: without http.proxyHost the JVM ignores http.proxyPort, so requests
     * go direct again.
     */
    @After fun tearDown() {
        server?.stop(0)
        System.clearProperty("http.proxyHost")
    }

    /**
     * The loader's requests name the ad service's host, but OkHttp's default proxy selector reads
     * these properties and sends them to this local server.
     */
    private fun proxyTo(server: HttpServer) {
        this.server = server
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "" + server.address.port)
    }

    /** A local server in place of the ad server, answering every request with [code] and [body]. */
    private fun answer(code: Int, body: String) = proxyTo(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            events += "query " + ex.requestURI.query
            // The length is declared from the string's character count, which matches the byte
            // count for the ASCII bodies used here.
            ex.sendResponseHeaders(code, body.length.toLong()); ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    })

    /**
     * Polls every 20 ms and idles the main looper so posted callbacks run; the test fails if the
     * check still does not hold after 10 s.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(check())
    }

    private fun initialize(adType: Int, ctx: Context = context): Int {
        val ready = AtomicInteger()
        DeviceInfo.initialize(ctx, adType, object : DeviceInfo.InfoReadyListener {
            override fun onReady() { ready.incrementAndGet() }
        })
        waitFor { ready.get() > 0 }
        // Waits a little after the first onReady so that a second call would also be counted; a
        // result of 1 then shows that onReady ran once.
        Thread.sleep(100)
        return ready.get()
    }

    private fun loader(info: Boolean = true) = AdLoader(context, "user-7", 1).apply {
        setLoaderListener(object : AdLoader.LoaderListener {
            override fun onAdFailedToLoad(errorDescription: String) { events += "failed $errorDescription" }
            override fun onAdLoaded() { events += "loaded $isLoaded" }
        })
        if (info) setInfoListener(object : InfoListener {
            override fun onInfoLoaded(name: String?, description: String?, category: String?, trackingUrl: String?, rating: Float,
                                      width: Int, height: Int, adTitle: String?, adHtml: String?) {
                events += "info $name $width x $height $adHtml"
            }
        })
    }

    @Test @Config(qualifiers = "w360dp-h640dp-large-xxhdpi")
    fun deviceInfoReadsTheDevice() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "droid-1")
        // Ad type 2 reads the Android ID; with no browser installed, the browser and its version
        // come out empty.
        assertEquals(1, initialize(2))
        // The qualifiers give a 360 x 640 dp screen, and DeviceInfo reports dp, not pixels.
        assertEquals(360, DeviceInfo.width)
        assertEquals(640, DeviceInfo.height)
        assertEquals("droid-1", DeviceInfo.androidId)
        assertEquals(5, DeviceInfo.screenType)
        assertEquals("", DeviceInfo.browser)
        assertEquals("", DeviceInfo.browserVer)
        initialize(1)
        // Initializing for ad type 1 clears the Android ID read for type 2.
        assertNull(DeviceInfo.androidId)
    }

    @Test
    fun deviceInfoRules() {
        // Density 3 turns the 320 px width into 320 / 3 = 106.67 dp, which DeviceInfo truncates to
        // 106.
        context.resources.displayMetrics.density = 3f
        val pm = shadowOf(context.packageManager)
        // Two browser packages are installed with different versions; with no default handler, the
        // one with version 12.1 is expected.
        for ((pkg, version) in listOf("com.UCMobile.intl" to "9", "com.sec.android.app.sbrowser" to "12.1")) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg; versionName = version
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
        }
        initialize(1)
        assertEquals(106, DeviceInfo.width) // 320 px
        assertEquals(4, DeviceInfo.screenType)
        assertEquals("com.sec.android.app.sbrowser", DeviceInfo.browser)
        assertEquals("12.1", DeviceInfo.browserVer)

        // The setup wizard as default handler counts as none; a real default wins.
        for ((handler, expected) in listOf("com.google.android.setupwizard" to "com.sec.android.app.sbrowser", "com.UCMobile.intl" to "com.UCMobile.intl")) {
            // Removes the setup wizard entry added in the previous round, so the second round has
            // only the new default handler.
            pm.removeResolveInfosForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), "com.google.android.setupwizard")
            // Registers this round's handler as the default for http links: first the setup wizard
            // itself, then a real browser.
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = handler; name = "Main" }
                isDefault = true
            })
            initialize(1)
            assertEquals(expected, DeviceInfo.browser)
        }

        // A read that throws still gives one onReady.
        val broken = object : ContextWrapper(context) {
            // Every system service lookup returns null, so reading the device fails inside
            // initialize.
            override fun getSystemService(name: String): Any? = null
        }
        assertEquals(1, initialize(1, broken))
    }

    @Test
    fun adLoaderLoadsAnAdFromTheServer() {
        // Port 0 picks a free port; AdServer builds the title from the unit key and the requested
        // size.
        proxyTo(AdServer.start(0))
        val loader = loader()
        loader.loadUnit("unit-a", 3)
        // The callback runs on OkHttp's thread: wait until the background swap after onInfoLoaded.
        waitFor { loader.adHtml?.startsWith("<body bgcolor=\"#ffffff\">") == true }
        assertEquals("loaded true", events[0])
        assertEquals("Ad unit-a " + DeviceInfo.width + "x" + DeviceInfo.height, loader.adTitle)
        // onInfoLoaded sees the html with its original black background; the loader switches it to
        // white only afterwards.
        assertTrue(events[1], events[1].contains("<body bgcolor=\"#000000\">"))
        assertTrue(loader.isAdEnabled)
        assertTrue(loader.refreshInterval >= 30)

        // Without an info listener the html stays as sent; an empty unit key is refused.
        events.clear()
        val plain = loader(info = false)
        plain.loadUnit("unit-b", 3)
        waitFor { events.isNotEmpty() }
        assertTrue(plain.adHtml!!.startsWith("<body bgcolor=\"#000000\">"))
        // The titles differ because AdServer puts the unit key into the title.
        assertTrue(plain.adTitle != loader.adTitle)
        plain.loadUnit("", 3)
        // events already holds this loader's load, so the failure is the second entry; isLoaded
        // then drops back to false even though an ad had loaded.
        waitFor { events.size == 2 }
        assertEquals("failed response code=400", events[1])
        assertTrue(!plain.isLoaded)
    }

    @Test
    fun adLoaderFailures() {
        // A 200 whose JSON has only a title is still reported as a failure with its code, while
        // the title is taken from it.
        answer(200, "{\"title\":\"t\"}")
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "droid-a")
        initialize(2)
        // The new ID and the limit are set only after initialize, so the query shows what the
        // loader sends without a fresh read.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "droid-b")
        DeviceInfo.setTrackingLimited(true)
        val loader = loader()
        loader.loadUnit("unit-a", 1)
        // Two events arrive: answer() logging the query, then the failure.
        waitFor { events.size == 2 }
        assertEquals("failed response code=200", events[1])
        // initialize was skipped: the Android ID of ad type 2 is still sent by this type-1 loader.
        assertTrue(events[0], events[0].contains("appId=unit-a") && events[0].contains("androidId=droid-a")
                && events[0].contains("packageName=" + context.packageName) && events[0].contains("userId=user-7"))
        assertEquals("t", loader.adTitle)
        server!!.stop(0)

        events.clear()
        answer(204, "")
        loader.loadUnit("unit-a", 1)
        waitFor { events.size == 2 }
        assertEquals("failed response code=204", events[1])

        server!!.stop(0)
        // With the server stopped, the connection is refused and no query is logged, so the
        // failure is the third event and carries the connection error text.
        loader.loadUnit("unit-a", 1)
        waitFor { events.size == 3 }
        assertTrue(events[2], events[2].startsWith("failed Failed to connect"))
    }
}
