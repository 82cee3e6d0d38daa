/*
 * Retrofit definition of the ad request: requestAd maps each device and placement value to a query
 * parameter of GET ad. create() builds a client whose interceptor appends AdSession's package name
 * and user ID to every request. Gson turns the JSON body into an AdResponse.
 */
package com.aldero.api

import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface AdService {

    /**
     * The path is relative to BASE_URL; Retrofit leaves a nullable query argument out of the URL
     * when it is null.
     */
    @GET("ad")
    fun requestAd(@Query("appId") appId: String, @Query("width") width: Int, @Query("height") height: Int,
                  @Query("userID") userID: String?, @Query("type") type: Int, @Query("androidId") androidId: String?,
                  @Query("brand") brand: String?, @Query("device") device: String?, @Query("simOperator") simOperator: String?,
                  @Query("networkOperator") networkOperator: String?, @Query("language") language: String,
                  @Query("browser") browser: String, @Query("browserVersion") browserVersion: String,
                  @Query("BuildId") BuildId: String?, @Query("BuildRelease") BuildRelease: String?,
                  @Query("screenType") screenType: Int, @Query("company") company: Int): Call<AdResponse>

    companion object {
        private const val BASE_URL = "http://api.aldero.com/"

        /**
         * O nome do pacote e o ID do usuário da AdSession vão em todas as requisições.
         */
        fun create(): AdService {
            // AdSession is read inside the interceptor at request time, so values set after
            // create() still reach later requests.
            val client = OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        val url = chain.request().url().newBuilder()
                                .addQueryParameter("packageName", AdSession.packageName)
                                .addQueryParameter("userId", AdSession.userId)
                                .build()
                        // Only the URL changes; the original request's method and headers are
                        // carried into the rebuilt request.
                        chain.proceed(chain.request().newBuilder().url(url).build())
                    }
                    .build()

            return Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(AdService::class.java)
        }
    }
}
