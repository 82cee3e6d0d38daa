/*
 * Collects screen size, device, carrier, browser, locale, user agent and advertising identifiers
 * into one shared singleton that the ad request reads. initialize fills most fields synchronously.
 * The advertising ID is fetched on a new worker thread, and InfoReadyListener.onReady fires there
 * only after userTag is set, so callers must wait for onReady before reading it. Each reader
 * catches its own failures and falls back to null or an empty string, and a failure inside
 * initialize still calls onReady. Values persist until the next initialize overwrites them.
 */
package com.aldero.device

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.buongiorno.wrapper.util.Utils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Process-wide holder: every AdLoader reads these same fields, so one loader's initialize
 * overwrites values another loader may be about to send.
 */
object DeviceInfo {

    /**
     * Quando verdadeiro, os anúncios são carregados sem reler as informações do aparelho.
     */
    var trackingLimited = false
        private set

    /**
     * Largura da tela em dp.
     */
    var width: Int = 0
        private set

    /**
     * Altura da tela em dp.
     */
    var height: Int = 0
        private set

    /**
     * _"Android ID"_, lido apenas para o tipo de anúncio 2.
     */
    var androidId: String? = null
        private set

    /**
     * _"Advertising ID"_, nulo se o rastreamento de anúncios estiver limitado.
     */
    var userTag: String? = null
        private set

    /**
     * Marca do dispositivo.
     */
    var brand: String? = null
        private set

    /**
     * Modelo do dispositivo.
     */
    var model: String? = null
        private set

    /**
     * Provedor do chip.
     */
    var simOperatorName: String? = null
        private set

    /**
     * Operadora da rede.
     */
    var networkOperatorName: String? = null
        private set

    /**
     * Pacote do navegador web.
     */
    var browser: String = ""
        private set

    /**
     * Versão do navegador web.
     */
    var browserVer: String = ""
        private set

    /**
     * Localidade padrão do dispositivo.
     */
    var lng: String = ""
        private set

    /**
     * Agente do usuário.
     */
    var userAgent: String = ""
        private set

    /**
     * Tipo de tela.
     */
    var screenType: Int = 0
        private set

    /**
     * When set to true, loadUnit skips DeviceInfo.initialize and sends whatever values are already
     * stored. Fields never read keep their defaults of 0, null or an empty string.
     */
    fun setTrackingLimited(limited: Boolean) {
        this.trackingLimited = limited

    }

    /**
     * @param context - Contexto da aplicação
     * @param adType - Tipo de anúncio
     * @param listener - Listener de informações correntes sobre o aparelho
     */
    fun initialize(context: Context, adType: Int, listener: InfoReadyListener) {
        try {
            // A missing window service makes the !! throw, which lands in the catch below and
            // calls onReady early.
            val windowManager: WindowManager = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)!!
            val scale: Float = context.resources.displayMetrics.density
            val size = Point()
            // The size is in pixels; it is converted to dp below.
            windowManager.defaultDisplay.getSize(size)

            // Pixels are divided by density and truncated, for example 1080 px at density 2.625
            // gives 411 dp.
            width = (size.x / scale).toInt()
            height = (size.y / scale).toInt()

            // Only adType 2 reads the Android ID; any other type resets it to null, so a value
            // from an earlier call is not sent.
            androidId = if (adType == 2) Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) else null

            brand = Build.BRAND
            model = Build.MODEL
            simOperatorName = readSimOperator(context)
            networkOperatorName = readNetworkOperator(context)

            browser = resolveBrowserPackage(context)
            // Must follow resolveBrowserPackage because it looks up that package; an empty package
            // name yields an empty version.
            browserVer = readPackageVersion(context, browser)

            lng = Locale.getDefault().toString()
            userAgent = readUserAgent(context)
            screenType = resolveScreenType(context)

            // The advertising ID lookup blocks and Play services rejects it on the main thread, so
            // it runs on a new thread and onReady is called from that thread, not the caller's.
            thread {
                userTag = fetchAdvertisingId(context)
                listener.onReady()
            }
        } catch (e: Exception) {
            // A failure before the thread starts calls onReady synchronously on the caller's
            // thread, with fields before the failing step updated and the rest keeping earlier
            // values.
            e.printStackTrace()
            listener.onReady()
        }
    }


    private fun readSimOperator(context: Context): String? {
        return try {

            // A missing telephony service makes the !! throw, which the catch turns into null.
            val telephonyManager: TelephonyManager = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)!!
            telephonyManager.simOperatorName
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun readNetworkOperator(context: Context): String? {
        return try {
            val telephonyManager: TelephonyManager = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)!!
            telephonyManager.networkOperatorName
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun resolveScreenType(context: Context) : Int {
        // Returns 5 for large or bigger layouts, otherwise 4.
        return if (isLargeScreen(context)) 5 else 4
    }

    private fun isLargeScreen(context: Context): Boolean{
            // Masking keeps only the size class, and >= LARGE also counts extra-large screens.
            return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE

    }

    private fun readUserAgent(context: Context): String {
        return try {
            // API 17 and above read the default agent statically; older versions read it from a
            // newly built WebView.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                WebSettings.getDefaultUserAgent(context)
            } else {
                val webView = WebView(context)
                webView.settings.userAgentString
            }
        } catch (e: Exception) {
            // Any failure falls back to the http.agent system property, or to the literal android
            // when that property is null.
            System.getProperty("http.agent") ?: "android"
        }
    }

    private fun readPackageVersion(context: Context, pkg: String): String {
        if (pkg == "") {
            return ""
        } else {
            val pm = context.packageManager
            return try {
                // Only NameNotFoundException is caught here, giving an empty version for a package
                // that is not installed; other exceptions propagate to initialize's catch.
                val packageInfo = pm.getPackageInfo(pkg, 0)
                Utils.filterPackageInfo(packageInfo)
                packageInfo.versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            }

        }
    }

    private fun isPackageInstalled(context: Context, pkg: String): Boolean {
        // Scans every installed application for an exact name match, so each fallback below
        // repeats a full scan.
        return context.packageManager.getInstalledApplications(0)
                .any { pkg == it.packageName }
    }

    private fun resolveBrowserPackage(context: Context): String {
        try {
            // Resolves which activity would open a bare http URI by default.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))

            val resInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)

            var pkgName = resInfo?.activityInfo?.packageName ?: ""

            // The setup wizard and the system android package are treated as no browser and
            // cleared.
            if ("com.google.android.setupwizard" == pkgName || "android" == pkgName) {
                pkgName = ""
            }

            // Fallback packages are tried in fixed order and the first installed one wins; if none
            // is installed the result stays empty.
            if (pkgName == "") {
                if (isPackageInstalled(context, "com.android.chrome")) {
                    pkgName = "com.android.chrome"
                } else if (isPackageInstalled(context, "com.sec.android.app.sbrowser")) {
                    pkgName = "com.sec.android.app.sbrowser"
                } else if (isPackageInstalled(context, "com.UCMobile.intl")) {
                    pkgName = "com.UCMobile.intl"
                }
            }

            return pkgName
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }

    }

    private fun fetchAdvertisingId(context: Context): String? {
        return try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)

            // Returns null when the user limits ad tracking, and also on any exception.
            if (!adInfo.isLimitAdTrackingEnabled)
                adInfo.id
            else
                null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    interface InfoReadyListener {
        fun onReady()
    }
}
