/*
 * Declares one Retrofit call for video details, plus a factory over a shared OkHttpClient with
 * DatabaseApi's timeouts but no logging. create() reads the gentop.youtube.url property each time.
 */
package com.velnovan.gentop.service

import com.velnovan.gentop.model.YoutubeDetails

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface YoutubeApi {

    /**
     * Each map entry becomes a percent-encoded query parameter, so the caller supplies every
     * filter.
     */
    @GET("youtube/v3/videos")
    fun getYoutubeDetails(
        @QueryMap filter: HashMap<String, String>
    ): Call<YoutubeDetails>

    companion object {

        private val okHttpClient = OkHttpClient.Builder()
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .build()

        fun create(): YoutubeApi {

            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .baseUrl(System.getProperty("gentop.youtube.url", "https://www.googleapis.com/"))
                .build()

            return retrofit.create(YoutubeApi::class.java)
        }
    }
}
