/*
 * Builds one shared OkHttp client and, from it, one Retrofit service that exchanges JSON through
 * Moshi against a fixed base URL. Both are created lazily on first access, and reading service
 * first also builds httpClient, so API calls made through service share its timeouts and basic
 * request logging.
 */
package com.solrito.androidtv.data.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object SolritoApiClient {
    private const val BASE_URL = "https://media-service.example/"

    val httpClient: OkHttpClient by lazy {
        val logger = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .writeTimeout(20L, TimeUnit.SECONDS)
            .addInterceptor(logger)
            .build()
    }

    /**
     * KotlinJsonAdapterFactory lets Moshi build Kotlin data classes by reflection, using their
     * default values for absent fields.
     */
    val service: SolritoApiService by lazy {
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(SolritoApiService::class.java)
    }
}
