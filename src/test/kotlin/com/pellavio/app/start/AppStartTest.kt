package com.pellavio.app.start

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.MainActivity
import com.pellavio.app.R
import com.pellavio.app.data.local.EncryptedCredentialStore
import com.pellavio.app.data.local.ProfileManager
import com.pellavio.app.data.local.UserPreferencesRepository
import com.pellavio.app.data.network.TokenManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The app as the host starts it: onboarding on a fresh install, then login against the home server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private var loginAnswer = MockResponse().setBody("""{"access_token":"tok-1","user_id":"u1","token_type":"bearer"}""")

    private val setUp = object : ExternalResource() {
        override fun before() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = when (request.path?.substringBefore('?')) {
                    "/api/auth/login", "/api/auth/login/phone" -> loginAnswer
                    "/api/users/me" -> MockResponse().setBody("""{"user_id":"u1","name":"Anna","is_phone_verified":true}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
            server.start()
            runBlocking {
                UserPreferencesRepository(context, EncryptedCredentialStore(context)).setHomeServerUrl(server.url("/").toString())
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setUp).around(compose)

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun freshInstallOpensOnboarding() {
        compose.onNodeWithText(context.getString(R.string.onboarding_page1_title)).assertIsDisplayed()
    }
}
