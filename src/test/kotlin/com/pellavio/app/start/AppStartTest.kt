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
import com.pellavio.app.data.crypto.AndroidKeyStoreStandIn
import com.pellavio.app.data.local.EncryptedCredentialStore
import com.pellavio.app.data.local.ProfileManager
import com.pellavio.app.data.local.UserPreferencesRepository
import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.testing.SignedInApp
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
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The app as the host starts it: onboarding on a fresh install, then login against the home server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    @Volatile private var loginBody: String? = null
    private var loginAnswer = MockResponse().setBody("""{"access_token":"tok-1","user_id":"u1","token_type":"bearer"}""")

    private val setUp = object : TestWatcher() {
        override fun starting(description: Description) {
            // The login tests start where a returning user does: onboarding was shown before.
            val onboardingShown = description.methodName != "freshInstallOpensOnboarding"
            context.getSharedPreferences("lethe_startup", Context.MODE_PRIVATE).edit().putBoolean("onboarding_shown", onboardingShown).commit()
            SignedInApp.markTodaysAdventVideoSeen(context)
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = when (request.path?.substringBefore('?')) {
                    "/api/auth/login", "/api/auth/login/phone" -> loginAnswer.also { loginBody = request.body.readUtf8() }
                    "/api/users/me" -> MockResponse().setBody("""{"user_id":"u1","name":"Anna","is_phone_verified":true}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
            server.start()
            AndroidKeyStoreStandIn.install(File(context.dataDir, "android_keystore.properties"))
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

    private fun logIn(password: String) {
        compose.onNode(hasSetTextAction() and hasText(context.getString(R.string.login_phone_label_login))).performScrollTo().performTextInput("1701234567")
        compose.onNode(hasSetTextAction() and hasText(context.getString(R.string.login_password_label))).performScrollTo().performTextInput(password)
        compose.onNode(hasClickAction() and hasText(context.getString(R.string.login_login_button))).performScrollTo().performClick()
    }

    private fun waitUntil(what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + SignedInApp.WAIT_MS
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    @Test
    fun loginSavesTheTokenAndSwitchesToTheAccountsProfile() {
        logIn("geheim123")
        waitUntil("the login request") { loginBody != null }
        assertTrue(loginBody!!.contains("geheim123"))
        waitUntil("the saved token") { TokenManager(context).getToken() == "tok-1" }
        waitUntil("the account's profile") { ProfileManager.getActiveProfile(context) == ProfileManager.sanitize("+491701234567") }
    }

    @Test
    fun wrongPasswordShowsTheServersDetail() {
        loginAnswer = MockResponse().setResponseCode(401).setBody("""{"detail":"Falsches Passwort"}""")
        logIn("falsch")
        waitUntil("the server's message") { compose.activity.viewModel.statusMessage.value?.contains("Falsches Passwort") == true }
        assertEquals(null, TokenManager(context).getToken())
    }

    @Test
    fun loginFromAnUnknownDeviceAsksForTheDeviceCheck() {
        loginAnswer = MockResponse().setResponseCode(202).setBody("""{"new_device":true,"session_token":"s-1","auth_method":"sms"}""")
        logIn("geheim123")
        waitUntil("the device check") { compose.activity.viewModel.newDeviceState.value != null }
        assertEquals("s-1", compose.activity.viewModel.newDeviceState.value!!.sessionToken)
        assertEquals(null, TokenManager(context).getToken())
    }
}
