/*
 * Builds the real app objects the background tests need, on Robolectric's application context. It
 * holds an in-memory Room database and a Retrofit ApiService whose base URL is the test's
 * MockWebServer. Each test builds its own TestGraph and closes db and the server in its teardown.
 * Properties and the init block run in declaration order, so the key store setup happens before
 * the preferences repository is created.
 */
package com.pellavio.app.background

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.NotificationHelper
import com.pellavio.app.data.crypto.AndroidKeyStoreStandIn
import com.pellavio.app.data.local.AppDatabase
import com.pellavio.app.data.local.EncryptedCredentialStore
import com.pellavio.app.data.local.UserPreferencesRepository
import com.pellavio.app.data.network.ApiService
import com.pellavio.app.data.network.TokenManager
import okhttp3.mockwebserver.MockWebServer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File

/** The real classes the background components need, with the API on a local MockWebServer. */
internal class TestGraph(val server: MockWebServer) {
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * allowMainThreadQueries lets tests call DAOs from runBlocking on the test thread.
     */
    val db: AppDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    val tokenManager = TokenManager(context)
    /**
     * Runs after tokenManager and before the EncryptedCredentialStore below is created; install is
     * given a properties file in the app's data directory.
     */
    init { AndroidKeyStoreStandIn.install(File(context.dataDir, "android_keystore.properties")) }
    val prefsRepository = UserPreferencesRepository(context, EncryptedCredentialStore(context))
    val notificationHelper = NotificationHelper(context, prefsRepository)
    /**
     * With base URL "/", API paths such as /messages/<id>/notified land on the MockWebServer, and
     * Gson parses the JSON responses.
     */
    val api: ApiService = Retrofit.Builder()
        .baseUrl(server.url("/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
