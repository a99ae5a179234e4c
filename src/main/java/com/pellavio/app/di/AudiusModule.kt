/*
 * Builds a separate OkHttp client under the "audius" name and a Retrofit service on it that
 * resolves its endpoints against the catalogue base URL. The service asks for that client by name,
 * so it never gets the default client of NetworkModule or its interceptors.
 */
package com.pellavio.app.di

import com.pellavio.app.data.network.AudiusApiService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The Audius music catalogue API and its own client (no session token of the app). */
@Module
@InstallIn(SingletonComponent::class)
object AudiusModule {

    /**
     * Retrofit rejects a base URL whose path does not end in a slash, so the trailing slash must
     * stay.
     */
    private const val AUDIUS_BASE_URL = "https://api.audius.co/"

    @Provides
    @Singleton
    @Named("audius")
    fun provideAudiusOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(com.pellavio.app.data.network.AudiusHost)
        .build()

    @Provides
    @Singleton
    fun provideAudiusApiService(@Named("audius") client: OkHttpClient): AudiusApiService = Retrofit.Builder()
        .baseUrl(AUDIUS_BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AudiusApiService::class.java)
}
