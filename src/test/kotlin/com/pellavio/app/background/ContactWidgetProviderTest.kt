/*
 * Checks that the home-screen widget provider shows, for each widget id, the chat saved for that
 * id. saveConfig stores a chat id plus a group flag under a widget id, and widgetIdsFor finds
 * widget ids by that pair. buildViews reads the name through the contact or group DAO set on the
 * provider, so both DAOs must be assigned before it is called. The data comes from TestGraph's
 * in-memory database.
 */
package com.pellavio.app.background

import android.widget.FrameLayout
import android.widget.TextView
import com.pellavio.app.R
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.widget.ContactWidgetProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactWidgetProviderTest {
    private val server = MockWebServer()
    private val g = TestGraph(server)

    @After
    fun tearDown() {
        g.db.close()
        server.shutdown()
    }

    @Test
    fun widgetShowsTheChatItWasConfiguredFor() = runBlocking {
        // A contact and a group may share an id; the widget keeps them apart.
        g.db.contactDao().insertContact(ContactEntity(userId = "x1", fakeNumber = "200", customAlias = "Oma"))
        // The group gets the same id "x1" as the contact above, so only the isGroup flag tells
        // widgets 7 and 8 apart.
        g.db.groupDao().insertGroup(GroupEntity(groupId = "x1", name = "Familie"))
        ContactWidgetProvider.saveConfig(g.context, 7, "x1", isGroup = true)
        ContactWidgetProvider.saveConfig(g.context, 8, "x1", isGroup = false)
        // Only widget 7 matches: widget 8 has the same chat id but the contact flag.
        assertArrayEquals(intArrayOf(7), ContactWidgetProvider.widgetIdsFor(g.context, true, "x1"))

        val provider = ContactWidgetProvider().apply { contactDao = g.db.contactDao(); groupDao = g.db.groupDao() }
        fun nameOn(widgetId: Int) = runBlocking {
            // The RemoteViews are inflated into a throwaway FrameLayout so the text set on the
            // name view can be read back.
            provider.buildViews(g.context, widgetId).apply(g.context, FrameLayout(g.context))
                .findViewById<TextView>(R.id.widget_contact_name)!!.text.toString()
        }
        assertEquals("Familie", nameOn(7))
        assertEquals("Oma", nameOn(8))
        // Not configured (yet): the layout as it is.
        assertEquals("", nameOn(9))
    }
}
