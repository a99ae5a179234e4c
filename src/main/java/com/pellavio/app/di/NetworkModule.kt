package com.pellavio.app.di

import android.content.Context
import coil.ImageLoader
import com.pellavio.app.data.BackupManager
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.network.ApiService
import com.pellavio.app.data.network.FallbackInterceptor
import com.pellavio.app.data.network.GiphyService
import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.data.network.TorProxyManager
import com.pellavio.app.ui.SessionStore
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Network bindings: the app's default OkHttp client (session token, home-server failover, Tor
 * proxy), the backend API on it, a plain client for third-party APIs, and the image loader. Also
 * hands out the session store, crypto and backup helpers that the login calls by hand.
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /** The backend API lies under this path of the backend (or home-server) address. */
    const val API_BASE_URL = FallbackInterceptor.DEFAULT_BASE_URL + "api/"
    private const val GIPHY_BASE_URL = "https://api.giphy.com/"
    private val BACKEND_HOST = FallbackInterceptor.DEFAULT_BASE_URL.toHttpUrl().host

    @Volatile private var appContext: Context? = null

    /** Called once at app start, before the login can ask for [provideSessionStore]. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @Provides
    @Singleton
    fun provideOkHttpClient(
        tokenManager: TokenManager,
        fallbackInterceptor: FallbackInterceptor,
        torProxyManager: TorProxyManager,
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            val token = tokenManager.getToken()
            // A call that passes its own Authorization header keeps it; the token goes only to the backend
            // and the home server.
            val useToken = token != null && request.header("Authorization") == null &&
                (request.url.host == BACKEND_HOST || fallbackInterceptor.isHomeServer(request.url))
            val response = if (!useToken) chain.proceed(request)
            else chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
            // The server no longer accepts the session token (added here or passed by the call): the app
            // logs out (SessionExpiryObserver).
            if (response.code == 401 && (useToken || (token != null && request.header("Authorization") == "Bearer $token"))) {
                tokenManager.notifySessionExpired()
            }
            response
        }
        .addInterceptor(fallbackInterceptor)
        .proxySelector(torProxyManager.proxySelector)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    @Provides
    @Singleton
    fun provideApiService(client: OkHttpClient): ApiService = Retrofit.Builder()
        .baseUrl(API_BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    /** Without the session token or the backend failover: for third-party APIs. */
    @Provides
    @Singleton
    @Named("plain")
    fun providePlainOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    @Provides
    @Singleton
    fun provideGiphyService(@Named("plain") plainClient: OkHttpClient): GiphyService = Retrofit.Builder()
        .baseUrl(GIPHY_BASE_URL)
        .client(plainClient.newBuilder().addInterceptor(com.pellavio.app.data.network.GiphyHost).build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(GiphyService::class.java)

    /** Loads images through the default client, so media of the backend carries the session token. */
    @Provides
    @Singleton
    fun provideImageLoader(@ApplicationContext context: Context, client: OkHttpClient): ImageLoader =
        ImageLoader.Builder(context).okHttpClient(client).crossfade(true).build()

    fun provideSessionStore(): SessionStore =
        SessionStore(checkNotNull(appContext) { "NetworkModule.init wurde nicht aufgerufen" })

    fun provideCryptoManager(): CryptoManager = CryptoManager

    fun provideBackupManager(): BackupManager = BackupManager
}
