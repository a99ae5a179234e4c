/*
 * Imports the address book through a content provider registered under the contacts authority. The
 * provider's two numbers go to the server's lookup in E.164 form. The server matches only Ben, who
 * gets "Hinzufügen", while Clara is offered "Einladen". The local waitUntil advances one Compose
 * frame per check, so work the page starts in its own scope makes progress while the test waits.
 */
package com.pellavio.app.contacts

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The device's address book as the contacts provider gives it: two entries with a number each. */
class PhoneBookProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * MatrixCursor.addRow throws when a row's length differs from the projection, so these rows
     * fit only a three-column phone query and a five-column query for any other uri.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection)
        // The uri must equal the phone content uri exactly; anything else falls to the name rows.
        if (uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI) {
            cursor.addRow(arrayOf<Any?>(1L, "Ben Berg", "0170 9999999"))
            cursor.addRow(arrayOf<Any?>(2L, "Clara", "0151 2222222"))
        } else {
            // Contact 1's structured name row: its mimetype, then the given name and the family
            // name.
            cursor.addRow(arrayOf<Any?>(1L, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ben", "Berg", null))
        }
        return cursor
    }
    /**
     * The provider is read-only: inserts return null, and deletes and updates change no rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Importing phone contacts: the address book's numbers are matched on the server, a match is added. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactImportTest {
    @get:Rule
    val app = SignedInApp()

    /** Waits with the screen's frames running: what the page launches in its own scope runs on them. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    init {
        // The lookup matches only Ben's number, in the E.164 form the app is expected to send.
        app.answer("/api/contacts/lookup", """{"matches":[{"phone_number":"+491709999999","fake_number":"+4915550001","user_id":"u9","name":"Ben"}]}""")
        app.answer("/api/contacts") { req -> MockResponse().setBody(if (req.method == "POST") """{"status":"pending"}""" else "[]") }
        // Answers the invite request with a fixed link.
        app.answer("/api/invites", """{"url":"https://app.example/i/abc"}""")
    }

    private fun shows(s: String) = app.compose.onAllNodes(hasText(s)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun addressBookNumbersAreMatchedAndAMatchIsAdded() {
        // The provider is set up before the page opens, so the import reads these rows.
        Robolectric.setupContentProvider(PhoneBookProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        app.openAddEntry("Kontakte importieren")

        waitUntil("the server's match") { shows("In der App: Ben") }
        // The numbers go to the server in E.164, read in the device's country.
        val numbers = JSONObject(app.sent("POST /api/contacts/lookup").single().body.readUtf8()).getJSONArray("phone_numbers")
        // "0170 9999999" becomes "+491709999999" and "0151 2222222" becomes "+491512222222";
        // comparing sets ignores the order.
        assertEquals(setOf("+491709999999", "+491512222222"), (0 until numbers.length()).map { numbers.getString(it) }.toSet())
        // The entry without an account can be invited instead.
        waitUntil("the invite button") { shows("Einladen") }

        // Only Ben matched, so there is exactly one "Hinzufügen" button to find.
        app.compose.onNodeWithText("Hinzufügen").performClick()
        waitUntil("the contact request") { app.sent("POST /api/contacts").isNotEmpty() }
        // The request names the fake_number from the match, not the address book's number.
        assertTrue(app.sent("POST /api/contacts").single().body.readUtf8().contains("\"fake_number\":\"+4915550001\""))
        waitUntil("the requested state") { shows("Angefragt") }
    }
}
