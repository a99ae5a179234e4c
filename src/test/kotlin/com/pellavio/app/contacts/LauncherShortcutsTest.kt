/*
 * Checks that loading contacts publishes one dynamic launcher shortcut for each partner with a
 * chat, ranked by the chat's latest message, and labelled with the name from the contact list. The
 * messages are written straight into the local message DAO. loadContacts is then called explicitly
 * so that the shortcuts are built from them.
 */
package com.pellavio.app.contacts

import androidx.core.content.pm.ShortcutManagerCompat
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.loadContacts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The launcher offers the contacts of the latest chats as shortcuts, under their current names. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherShortcutsTest {
    @get:Rule
    val app = SignedInApp()

    init {
        app.answer("/api/contacts", """[{"partner_id":"u2","partner_fake_number":"+491709999","partner_name":"Bernd"},
            {"partner_id":"u3","partner_fake_number":"+491705555","partner_name":"Carla"}]""")
    }

    @Test
    fun recentChatsBecomeShortcuts() {
        app.awaitSignedIn()
        runBlocking {
            val dao = app.viewModel.messageDao
            // Chat u3 gets the older message (timestamp 1000) and chat u2 the newer one (2000), so
            // by rank the expected order is u2, then u3.
            dao.insertMessage(MessageEntity(chatId = "u3", senderId = "u3", receiverId = "u1", content = "alt", timestamp = 1_000L))
            dao.insertMessage(MessageEntity(chatId = "u2", senderId = "u1", receiverId = "u2", content = "neu", timestamp = 2_000L))
            app.viewModel.loadContacts()
        }
        // Shortcuts are published asynchronously after loadContacts, so the test waits until both
        // exist.
        app.waitUntil("the shortcuts") { ShortcutManagerCompat.getDynamicShortcuts(app.context).size == 2 }
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app.context).sortedBy { it.rank }
        assertEquals(listOf("u2", "u3"), shortcuts.map { it.id })
        // The label comes from the server's contact name; the stored message only carries ids and
        // text.
        assertEquals("Bernd", shortcuts.first().shortLabel)
    }
}
