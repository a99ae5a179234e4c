/*
 * Adds a contact by phone number through the add dialog. The number typed in is normalised before
 * the lookup: "0170 1234567" becomes "+491701234567" and "0043 660 1234567" becomes
 * "+436601234567". The lookup's answer depends on the registered flag, so one test sees both the
 * unknown number and the found one. The contact request sends the fake_number the lookup returned,
 * not the typed phone.
 */
package com.pellavio.app.contacts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * "Kontakt hinzufügen" → Nummer: the phone number goes to the lookup with the country code in
 * front, and the Lethe number it answers gets the contact request; a number nobody has keeps the
 * dialog open with the error.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddContactByPhoneTest {
    @get:Rule
    val app = SignedInApp()

    @Volatile
    private var registered = false

    init {
        app.answer("/api/bots/search", "[]")
        // A POST answers a pending request, while a GET lists no contacts.
        app.answer("/api/contacts") { req -> MockResponse().setBody(if (req.method == "POST") """{"status":"pending"}""" else "[]") }
        app.answer("/api/users/by-phone") {
            // Until registered is set, every lookup answers 404, which the dialog shows as the
            // error.
            if (registered) MockResponse().setBody("""{"id":"u9","fake_number":"+49555123"}""") else MockResponse().setResponseCode(404)
        }
    }

    private fun shows(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun phoneNumberIsLookedUpAndItsLetheNumberGetsTheRequest() {
        app.openAddEntry("Kontakt hinzufügen")
        app.waitUntil("the featured bots' load") { shows("Telefonnummer") && app.sent("GET /api/bots/search").isNotEmpty() }
        // The field is matched by its set-text action together with its label, so no other text
        // node is typed into.
        app.compose.onNode(hasSetTextAction() and hasText("Telefonnummer")).performTextInput("0170 1234567")
        app.compose.onNodeWithText("Hinzufügen").performClick()
        app.waitUntil("the error") { shows("Unter dieser Nummer ist niemand registriert") }
        // For "0170 1234567" the spaces are dropped and the leading 0 becomes +49.
        assertEquals("+491701234567", app.sent("GET /api/users/by-phone").single().requestUrl?.queryParameter("phone"))
        assertTrue(app.sent("POST /api/contacts").isEmpty())

        // The typed number stays in the field, so the second tap repeats the lookup and this time
        // finds u9.
        registered = true
        app.compose.onNodeWithText("Hinzufügen").performClick()
        app.waitUntil("the contact request") { app.compose.waitForIdle(); app.sent("POST /api/contacts").isNotEmpty() }
        // single() holds because the failed first attempt sent no contact request.
        val body = app.sent("POST /api/contacts").single().body.readUtf8()
        assertTrue(body, body.contains("\"fake_number\":\"+49555123\""))
        app.waitUntil("the dialog closed") { !shows("Telefonnummer") }
    }

    @Test
    fun numberTypedWithTheInternationalPrefixKeepsItsOwnCountryCode() {
        app.openAddEntry("Kontakt hinzufügen")
        app.waitUntil("the number field") { shows("Telefonnummer") }
        // A leading 00 is read as the international prefix, so "0043" becomes "+43" and no +49 is
        // added.
        app.compose.onNode(hasSetTextAction() and hasText("Telefonnummer")).performTextInput("0043 660 1234567")
        app.compose.onNodeWithText("Hinzufügen").performClick()
        app.waitUntil("the lookup") { app.sent("GET /api/users/by-phone").isNotEmpty() }
        assertEquals("+436601234567", app.sent("GET /api/users/by-phone").single().requestUrl?.queryParameter("phone"))
    }
}
