package com.pellavio.app.contacts

import android.Manifest
import android.accounts.AccountManager
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellavio.app.R
import com.pellavio.app.settings.openAppSettings
import com.pellavio.app.settings.switchOf
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CopyOnWriteArrayList

/** The device's contacts provider as far as the sync writes to it: the rows it inserts and deletes. */
class ContactsAppProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor = MatrixCursor(projection)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        inserted += uri.path.orEmpty() to ContentValues(values)
        return ContentUris.withAppendedId(uri, inserted.size.toLong())
    }
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int { deleted += uri.path.orEmpty(); return 1 }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val inserted = CopyOnWriteArrayList<Pair<String, ContentValues>>()
        val deleted = CopyOnWriteArrayList<String>()
    }
}

/** "In Kontakte-App anzeigen" on the privacy page: the confirmed contacts become the account's raw contacts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactsAppSyncTest {
    @get:Rule
    val app = SignedInApp()

    /** Waits with the screen's frames running: what the page launches in its own scope runs on them. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    init {
        app.answer("/api/contacts", """[{"partner_id":"u2","partner_fake_number":"+491709999","partner_name":"Bernd"}]""")
    }

    private fun shows(s: String) = app.compose.onAllNodes(hasText(s)).fetchSemanticsNodes().isNotEmpty()
    private fun accounts() = AccountManager.get(app.context).getAccountsByType(com.pellavio.app.contacts.LETHE_ACCOUNT_TYPE)

    @Test
    fun contactsAreWrittenToTheContactsAppAndRemovedWithTheSwitch() {
        ContactsAppProvider.inserted.clear(); ContactsAppProvider.deleted.clear()
        Robolectric.setupContentProvider(ContactsAppProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        app.openAppSettings(app.context.getString(R.string.app_settings_privacy_title))
        waitUntil("the contact") { runCatching { app.viewModel.contactDao.let { kotlinx.coroutines.runBlocking { it.getContactById("u2") } } != null }.getOrDefault(false) }
        waitUntil("the speech bubble") { shows("Verstanden") }
        app.compose.onNodeWithText("Verstanden").performClick()
        waitUntil("the bubble gone") { !shows("Verstanden") }

        // The row comes into view first, so the switch beside it is told apart from the others.
        app.compose.onNode(hasText("In Kontakte-App anzeigen")).performScrollTo()
        app.switchOf("In Kontakte-App anzeigen").performClick()
        waitUntil("the raw contact") { ContactsAppProvider.inserted.any { it.second.getAsString(ContactsContract.RawContacts.SOURCE_ID) == "u2" } }
        assertEquals(1, accounts().size)
        // Bernd's name goes into the Contacts app with the raw contact.
        // Its data rows follow the raw contact within the same batch, so they are waited for too.
        waitUntil("the name row") { ContactsAppProvider.inserted.any { it.second.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME) == "Bernd" } }

        app.switchOf("In Kontakte-App anzeigen").performClick()
        waitUntil("the removed account") { accounts().isEmpty() }
        assertTrue(ContactsAppProvider.deleted.any { it.contains("raw_contacts") })
    }
}
