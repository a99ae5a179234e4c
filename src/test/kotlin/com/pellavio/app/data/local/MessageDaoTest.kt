/*
 * Runs MessageDao against a fresh in-memory database for each test. It covers paging a chat
 * window, forward-only delivery and read state, and identity by client message id, where a server
 * echo replaces the local placeholder. Chat ids are partner ids, which the msg helper relies on to
 * set the receiver.
 */
package com.pellavio.app.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageDaoTest {
    private lateinit var db: AppDatabase
    private lateinit var dao: MessageDao

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), AppDatabase::class.java).build()
        dao = db.messageDao()
    }

    @After
    fun tearDown() = db.close()

    private fun msg(chat: String, from: String, ts: Long, cid: String? = null, type: String = "text") =
        MessageEntity(chatId = chat, senderId = from, receiverId = if (from == ME) chat else ME, content = "m$ts",
            mediaType = type, timestamp = ts, clientMessageId = cid)

    @Test
    fun chatWindowPagesNewestFirstButListsOldestFirst() = runBlocking {
        for (ts in 1L..10L) dao.insertMessage(msg("a", "u1", ts * 100))
        dao.insertMessage(msg("b", "u2", 550))

        // The cutoff is inclusive: 300..1000 gives 8 messages, and the limit keeps the newest 4,
        // returned in ascending order.
        val window = dao.getMessagesForChatWindow("a", since = 300, limit = 4).first()
        assertEquals(listOf(700L, 800L, 900L, 1000L), window.map { it.timestamp })
        // Lowering the cutoff and raising the limit pages older messages in.
        assertEquals(6, dao.countOlderThan("a", 700))
        assertEquals(8, dao.getMessagesForChatWindow("a", since = 300, limit = 50).first().size)
        // Chats come ordered by their latest message: a (1000) before b (550).
        assertEquals(listOf("a", "b"), dao.getRecentChatIds(10))
        assertEquals(1000L, dao.getLastMessageForChat("a").first()?.timestamp)
        assertNull(dao.getLastMessageForChat("none").first())
        // Unlike the window, this list comes newest first.
        assertEquals(listOf(1000L, 900L), dao.getRecentMessagesForChat("a", 2).map { it.timestamp })
    }

    @Test
    fun deliveryAndReadStateOnlyMoveForward() = runBlocking {
        // insertMessage returns the local row id, used at 409.
        val localId = dao.insertMessage(msg("u1", ME, 10, cid = "c1"))
        // Incoming with a client id and with no client id respectively; neither counts as pending
        // outgoing.
        dao.insertMessage(msg("u1", "u1", 20, cid = "c2"))
        dao.insertMessage(msg("u1", "u1", 30))
        dao.insertMessage(msg("other", "u3", 40))

        assertEquals(listOf("c1"), dao.getPendingOutgoingTextMessages(ME).map { it.clientMessageId })
        // Sets the server id and moves deliveryStatus to 1, which removes the message from the
        // pending list.
        dao.markMessageSent("c1", "srv-1")
        assertTrue(dao.getPendingOutgoingTextMessages(ME).isEmpty())
        assertEquals(1, dao.getMessageByLocalId(localId)?.deliveryStatus)

        dao.updateDeliveryStatusByMessageId("srv-1", 3)
        dao.updateDeliveryStatusByMessageId("srv-1", 2) // late "delivered" after "read"
        // Status keeps the higher value, so a late lower update cannot undo 3.
        assertEquals(3, dao.getMessageById("srv-1")?.deliveryStatus)

        // Only incoming messages of this chat are read; own and other chats stay as they are.
        dao.markAllRead("u1", ME)
        val chat = dao.getRecentMessagesForChat("u1", 10)
        // In newest-first order the rows are 30 and 20 (incoming, now read) and 10 (own,
        // untouched).
        assertEquals(listOf(true, true, false), chat.map { it.isRead })
        assertTrue(!dao.getRecentMessagesForChat("other", 1).single().isRead)
        // This ignores isRead: both incoming rows are still returned, and only setting
        // deliveryStatus 3 at 422 drops one.
        val unread = dao.getUnreadMessagesFrom("u1", ME)
        assertEquals(listOf(20L, 30L), unread.map { it.timestamp })
        dao.updateDeliveryStatus(unread.first().localId, 3)
        assertEquals(listOf(30L), dao.getUnreadMessagesFrom("u1", ME).map { it.timestamp })
    }

    @Test
    fun clientIdIdentifiesOneRowAndDeletesTakeIdLists() = runBlocking {
        dao.insertMessage(msg("a", ME, 1, cid = "up-1", type = "video"))
        // Changes the placeholder's URL and media type through its client id alone.
        dao.updateMessageUrlAndMediaType("up-1", "https://cdn/v.mp4", "circle_video")
        // The server echo of the same client id replaces the placeholder instead of adding a row.
        dao.insertMessage(msg("a", ME, 1, cid = "up-1").copy(messageId = "s1", mediaUrl = "https://cdn/v.mp4"))
        assertEquals(1, dao.getMessagesForChat("a").first().size)
        assertEquals("s1", dao.getMessageByClientId("up-1")?.messageId)

        val ids = (2L..4L).map { dao.insertMessage(msg("a", "u1", it, type = "image")) }
        // The echo at 431 carries the default type text, so only the three images count.
        assertEquals(3, dao.countMediaSince("a", 0))
        // Deletes by local id: the images at ts 2 and 3 go, ts 1 and 4 stay.
        dao.deleteMessagesByIds(ids.take(2))
        assertEquals(listOf(1L, 4L), dao.getMessagesForChat("a").first().map { it.timestamp })
        dao.deleteMessageByClientId("up-1")
        // After the echo row was deleted by client id, this removes the last image and leaves the
        // table empty.
        dao.clearMessagesForChat("a")
        assertTrue(dao.getAllMessages().isEmpty())
    }

    private companion object {
        const val ME = "me"
    }
}
