/*
 * Requests one ad unit from the ad service using the values gathered by DeviceInfo, and keeps the
 * returned creative and its settings for callers to read. loadUnit refreshes DeviceInfo unless
 * tracking is limited, then loadAd builds the request and enqueues it. The Retrofit callback
 * copies the response into the properties and reports through LoaderListener, and also through
 * InfoListener when one is set. Listeners are read only when the response arrives.
 */
package com.aldero.loader

import android.content.Context
import android.os.Build
import com.aldero.InfoListener
import com.aldero.api.AdConfig
import com.aldero.api.AdResponse
import com.aldero.api.AdService
import com.aldero.api.AdSession
import com.aldero.device.DeviceInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * userID goes only to AdSession, while adType drives both DeviceInfo.initialize and the request's
 * type.
 */
class AdLoader(private val context: Context, userID: String, private val adType: Int) {

    /**
     * True, se o anúncio foi carregado com sucesso.
     */
    var isLoaded: Boolean = false
        private set

    private var infoListener: InfoListener? = null
    private var loaderListener: LoaderListener? = null

    var adHtml: String? = null
        private set

    var adTitle: String? = null
        private set

    var creativeId: String? = null
        private set

    /**
     * Tempo para atualizar os anúncios.
     */
    var refreshInterval: Int = 0
        private set
    var baseUrl: String? = null
        private set
    var clickUrl: String? = null
        private set
    var isVideoEnabled: Boolean = false
        private set
    var landingUrl: String? = null
        private set


    /**
     * Habilita a exibição do anúncio.
     */
    var isAdEnabled: Boolean = false
        private set
    var trackingUrl: String? = null
        private set
    /**
     * Reading config before the first non-null 200 response throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: AdConfig
        private set

    fun setInfoListener(infoListener: InfoListener?) {
        this.infoListener = infoListener
    }

    fun setLoaderListener(loaderListener: LoaderListener) {
        this.loaderListener = loaderListener
    }

    fun setConfig(config: AdConfig) {
        this.config = config
    }

    fun setAdEnabled(adEnabled: Boolean) {
        this.isAdEnabled = adEnabled
    }

    fun setRefreshInterval(refreshInterval: Int) {
        this.refreshInterval = refreshInterval
    }

    fun setBaseUrl(baseUrl: String?) {
        this.baseUrl = baseUrl
    }

    fun setLoaded(loaded: Boolean) {
        isLoaded = loaded
    }

    fun setClickUrl(clickUrl: String?) {
        this.clickUrl = clickUrl
    }

    fun setVideoEnabled(videoEnabled: Boolean) {
        this.isVideoEnabled = videoEnabled
    }

    fun setAdHtml(adHtml: String?) {
        this.adHtml = adHtml
    }

    fun setAdTitle(adTitle: String?) {
        this.adTitle = adTitle
    }

    fun setLandingUrl(landingUrl: String?) {
        this.landingUrl = landingUrl
    }


    fun setCreativeId(creativeId: String?) {
        this.creativeId = creativeId
    }

    fun setTrackingUrl(trackingUrl: String?) {
        this.trackingUrl = trackingUrl
    }


    interface LoaderListener {
        fun onAdFailedToLoad(errorDescription: String)
        fun onAdLoaded()
    }


    init {
        // Stores the package name and user ID in AdSession when the loader is constructed, before
        // any request.
        AdSession.setPackageName(context.packageName)
        AdSession.setUserId(userID)
    }

    fun loadUnit(unitkey: String, company: Int) {
        try {
            // With tracking limited the request uses whatever DeviceInfo last stored, possibly
            // defaults; otherwise the request waits for onReady, which usually runs on
            // DeviceInfo's worker thread.
            if (DeviceInfo.trackingLimited)
                loadAd(unitkey, company)
            else
                DeviceInfo.initialize(context, adType, object : DeviceInfo.InfoReadyListener {
                    override fun onReady() {
                        loadAd(unitkey, company)
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            // Only failures thrown synchronously reach this catch; a null message is reported as
            // the text null.
            loaderListener?.onAdFailedToLoad(e.localizedMessage ?: "null")
        }
    }

    private fun loadAd(unit: String, company: Int) {
        // Cleared first so a failed or pending request never leaves an earlier success reported.
        isLoaded = false

        val callback = object : Callback<AdResponse> {
            override fun onFailure(call: Call<AdResponse>, t: Throwable) {
                loaderListener?.onAdFailedToLoad(t.localizedMessage ?: "null")
            }

            override fun onResponse(call: Call<AdResponse>, response: Response<AdResponse>) {
                if (response.code() == 200) {
                    val adResponse = response.body()

                    if (adResponse != null) {
                        // All fields are copied before the html check, so a 200 response without
                        // html still overwrites the previous values while reporting failure.
                        setAdHtml(adResponse.html)
                        setAdTitle(adResponse.title)
                        setCreativeId(adResponse.creativeId)
                        setRefreshInterval(adResponse.refreshInterval)
                        setBaseUrl(adResponse.baseUrl)
                        setClickUrl(adResponse.clickUrl)
                        setVideoEnabled(adResponse.isVideoEnabled)
                        setLandingUrl(adResponse.landingUrl)
                        setAdEnabled(adResponse.isAdEnabled)
                        setTrackingUrl(adResponse.trackingUrl)
                        setConfig(AdConfig(adResponse))

                        if (adHtml != null) {
                            setLoaded(true)
                            // onAdLoaded runs before the background swap below, so a listener
                            // reading adHtml at that point sees the unmodified markup.
                            loaderListener?.onAdLoaded()

                            if (infoListener != null) {
                                infoListener?.onInfoLoaded(adResponse.name, adResponse.description,adResponse.category, adResponse.trackingUrl,adResponse.rating, DeviceInfo.width, DeviceInfo.height,adTitle,adHtml)

                                // Only when an InfoListener is set, a black page background is
                                // replaced with white, after that listener has received the
                                // original html.
                                setAdHtml(adHtml?.replace("<body bgcolor=\"#000000\">", "<body bgcolor=\"#ffffff\">"))
                            }

                            return
                        }
                    }
                }

                // Reached for a non-200 code, a null body or null html; for example, a 200 with no
                // html reports response code=200.
                loaderListener?.onAdFailedToLoad("response code=${response.code()}")
            }
        }

        // The userID parameter carries DeviceInfo's advertising ID, which is null when tracking is
        // limited, not the constructor's userID.
        AdService.create().requestAd(appId = unit, width = DeviceInfo.width, height = DeviceInfo.height, userID = DeviceInfo.userTag,
                type=adType, androidId = DeviceInfo.androidId, brand = DeviceInfo.brand, device = DeviceInfo.model, simOperator = DeviceInfo.simOperatorName,
                        networkOperator = DeviceInfo.networkOperatorName, language = DeviceInfo.lng, browser = DeviceInfo.browser,
                                browserVersion = DeviceInfo.browserVer, BuildId = Build.ID, BuildRelease = Build.VERSION.RELEASE, screenType = DeviceInfo.screenType,company=company).enqueue(callback)

    }

}
