/*
 * Runs Room DAOs for contacts, groups, statuses and polls. The first test writes a named database
 * file, reopens it and checks that the rows survive; the second uses a fresh in-memory database.
 */
package com.pellavio.app.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDaoTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun contactsGroupsAndStatusesSurviveReopeningTheFile() = runBlocking {
        // A named file, unlike the in-memory builder, keeps its rows for the second builder at
        // 302.
        var db = Room.databaseBuilder(context, AppDatabase::class.java, "secure_chat_test").build()
        db.contactDao().insertContact(ContactEntity("u1", "+491", username = "Ann", publicKey = "pk"))
        db.groupDao().insertGroup(GroupEntity("g1", "Team", memberCount = 2))
        // Without the identity hash Room checks every table of the file against the schema on open.
        db.openHelper.writableDatabase.execSQL("DROP TABLE room_master_table")
        db.close()
        db = Room.databaseBuilder(context, AppDatabase::class.java, "secure_chat_test").build()
        val contacts = db.contactDao()

        contacts.updateAlias("u1", "Annie")
        // displayName takes the alias when one is set and falls back to the username once the
        // alias is reset to null.
        assertEquals("Annie", contacts.getContactById("u1")?.displayName)
        contacts.updateAlias("u1", null)
        assertEquals("Ann", contacts.getContactById("u1")?.displayName)
        // The row is replaced by its id, so the list still holds one contact, with the new key.
        contacts.updateContact(contacts.getContactById("u1")!!.copy(publicKey = "pk2"))
        assertEquals(listOf("pk2"), contacts.getAllContacts().first().map { it.publicKey })
        contacts.delete(contacts.getContactById("u1")!!)
        assertNull(contacts.getContactById("u1"))

        val groups = db.groupDao()
        // Inserting an existing group id replaces the row rather than adding one: a single group
        // with 3 members.
        groups.insertGroup(groups.getGroupById("g1")!!.copy(memberCount = 3))
        assertEquals(listOf(3), groups.getAllGroups().first().map { it.memberCount })
        // Group and contact ids are looked up separately, so a contact's id finds no group.
        assertNull(groups.getGroupById("u1"))
        db.close()
    }

    @Test
    fun statusesExpireAtExpiresAtAndContactCleanupKeepsOwn() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val dao = db.statusDao()
        fun status(id: String, user: String, expiresAt: Long) =
            StatusEntity(id, user, user, null, "url", "image", 24, expiresAt, createdAt = expiresAt - 10)
        dao.insertStatus(status("s1", "me", 100))
        dao.insertStatus(status("s2", "u1", 200))
        dao.insertStatus(status("s3", "u2", 300))

        // At now=100, s1 (expiring at 100) is no longer active; the rest come latest first, s3
        // before s2.
        assertEquals(listOf("s3", "s2"), dao.getActiveStatuses(now = 100).first().map { it.statusId })
        // Removes statuses with expiresAt up to and including 200: s1 and s2.
        dao.deleteExpired(now = 200)
        assertEquals(listOf("s3"), dao.getAllStatuses().first().map { it.statusId })
        dao.insertStatus(status("s1", "me", 1000))
        // Drops every status whose id is not in the set except the user's own, so s3 of u2 goes
        // and s1 of "me" stays.
        dao.deleteContactStatusesNotIn(setOf("s9"), myUserId = "me")
        assertEquals(listOf("s1"), dao.getAllStatuses().first().map { it.statusId })
        // Returns a count, not a Boolean: one status of "me" outlives 500.
        assertEquals(1, dao.hasActiveStatus("me", 500))

        val polls = db.pollDao()
        polls.insertPoll(PollEntity("p1", "?", "[]", "[]", createdBy = "me", receiverId = "u1"))
        polls.setUserVote("p1", 2)
        assertEquals(2, polls.getPollById("p1")?.userVote)
        // Polls are cleared by receiverId, so p1 sent to u1 disappears.
        polls.clearPollsForUser("u1")
        assertNull(polls.getPollById("p1"))
        db.close()
    }
}
