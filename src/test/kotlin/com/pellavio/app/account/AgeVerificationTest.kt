package com.pellavio.app.account

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.verifyAgeRequest
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * "Alter verifizieren" from the contact list's menu: under 18 is turned away before the camera; the
 * liveness photo (the camera is a device) goes up with the birth date and the server's answer counts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AgeVerificationTest {
    @get:Rule
    val app = SignedInApp()

    @Volatile private var verified = false

    init {
        app.answer("/api/users/me") { MockResponse().setBody("""{"user_id":"u1","name":"Anna","is_phone_verified":true,"age_verified":$verified}""") }
        app.answer("/api/users/me/age-verification") { MockResponse().setResponseCode(400).setBody("{}") }
    }

    /** Waits with the frames running, so work in the screens' own coroutine scopes goes on. */
    private fun waitFor(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    private fun shows(s: String) = app.compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private val birthdate get() = app.compose.onNode(hasSetTextAction() and hasText("Geburtsdatum (TT.MM.JJJJ)"))

    private fun upload(): com.pellavio.app.data.network.AgeVerificationResponse? {
        val photo = File(app.context.cacheDir, "age.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        var done = false
        app.viewModel.viewModelScope.launch { app.viewModel.verifyAgeRequest(photo, "1990-04-02"); done = true }
        waitFor("the upload") { done }
        return app.viewModel.ageVerificationResult.value
    }


    @Test
    fun minorIsTurnedAwayAndTheServersAnswerDecides() {
        app.awaitContactList()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText(app.context.getString(R.string.age_verification_player_item)).performScrollTo().performClick()
        waitFor("the birth date step") { shows("Geburtsdatum (TT.MM.JJJJ)") }

        birthdate.performTextInput("01.01.2015")
        app.compose.onNode(hasClickAction() and hasText("Weiter")).performClick()
        waitFor("the refusal") { shows("erst ab 18 Jahren") }

        // An adult goes on to the liveness check, which first asks for the camera.
        birthdate.performTextClearance()
        birthdate.performTextInput("2.4.1990")
        app.compose.onNode(hasClickAction() and hasText("Weiter")).performClick()
        waitFor("the camera step") { shows("Kamera erlauben") }

        // The photo's upload as the screen makes it: a refusal leaves the account unverified.
        assertEquals(false, upload()?.success)
        assertEquals(false, app.viewModel.currentUser.value!!.ageVerified)

        verified = true
        app.answer("/api/users/me/age-verification", """{"success":true,"message":"Alter bestätigt: 36","age":36,"is_18":true}""")
        assertEquals(true, upload()?.success)
        waitFor("the verified account") { app.viewModel.currentUser.value!!.ageVerified }
        val body = app.sent("POST /api/users/me/age-verification").last().body.readUtf8()
        assertTrue(body.contains("1990-04-02") && body.contains("name=\"file\""))
    }
}
