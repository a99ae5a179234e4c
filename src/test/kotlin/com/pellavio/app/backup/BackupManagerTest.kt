/*
 * Calls BackupManager.createBackup and restoreBackup directly, against in-memory Room databases, a
 * content Uri served by Robolectric's ContentResolver shadow, and per-profile preferences. One
 * test fills a source database, keys and settings, writes a backup, replaces the device keys,
 * restores into a fresh database under another profile and compares every table, key and setting.
 * The other test checks that a short password, a wrong password, another account and a non-backup
 * file each fail with their own message and leave the target rows as they were. CryptoManager and
 * the TokenManager are shared by both sides of each test, so the order of key and token changes
 * decides what the backup and the restore see.
 */
package com.pellavio.app.backup

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.data.BackupManager
import com.pellavio.app.data.crypto.AndroidKeyStoreStandIn
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.AppDatabase
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.EncryptedCredentialStore
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.data.local.GroupSenderKeyEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.PollEntity
import com.pellavio.app.data.local.ProfileManager
import com.pellavio.app.data.local.ThemeMode
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.local.UserPreferencesRepository
import com.pellavio.app.data.network.TokenManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Create and restore share this one TokenManager, so the account check reads whichever token
     * saveToken wrote last.
     */
    private val tokens = TokenManager(context)
    /**
     * Twelve characters, above the eight-character minimum that the short-password case trips with
     * "kurz".
     */
    private val password = "richtig-1234"

    /** A document Uri backed by [file], as a storage provider would hand it out. */
    private fun documentUri(file: File): Uri = Uri.parse("content://test.documents/${file.name}").also {
        // Both suppliers open the same file anew on each call, so what createBackup writes is what
        // restoreBackup and the assertions read.
        val resolver = shadowOf(context.contentResolver)
        resolver.registerOutputStreamSupplier(it) { FileOutputStream(file) }
        resolver.registerInputStreamSupplier(it) { FileInputStream(file) }
    }

    /**
     * Each call yields a new, empty database. Main-thread queries are allowed because the tests
     * call the DAOs from the test thread inside runBlocking.
     */
    private fun db() = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    private fun repo(profile: String): UserPreferencesRepository {
        // The profile is set before the repository is built. The restore test reads its settings
        // under B after writing them under A.
        ProfileManager.setActiveProfile(context, profile)
        AndroidKeyStoreStandIn.install(File(context.dataDir, "android_keystore.properties"))
        return UserPreferencesRepository(context, EncryptedCredentialStore(context))
    }

    /**
     * The progress callback is ignored for backups, and pw falls back to the valid password.
     */
    private suspend fun create(db: AppDatabase, prefs: UserPreferencesRepository, uri: Uri, pw: String = password) =
        BackupManager.createBackup(context, pw, uri, db.userDao(), db.contactDao(), db.messageDao(), db.groupDao(),
            db.groupSenderKeyDao(), db.pollDao(), tokens, prefs) {}

    private suspend fun restore(db: AppDatabase, prefs: UserPreferencesRepository, uri: Uri, pw: String = password): Result<Unit> {
        val progress = mutableListOf<Float>()
        // Every progress value is collected, and a successful restore must report 1f last.
        return BackupManager.restoreBackup(context, pw, uri, db.userDao(), db.contactDao(), db.messageDao(), db.groupDao(),
            db.groupSenderKeyDao(), db.pollDao(), tokens, prefs) { progress += it }
            .also { if (it.isSuccess) assertEquals(1f, progress.last()) }
    }

    /**
     * Each table gets rows with non-default fields, such as an alias, a pin, a reaction and a
     * sender-key version, so a column lost in the round trip breaks the equality checks. The user
     * row carries the soft private key as exported at that moment.
     */
    private suspend fun fill(db: AppDatabase) {
        db.userDao().insertUser(UserEntity("me", "+491", name = "Ich", authToken = "old", privateKey = CryptoManager.exportSoftPrivateKey()))
        db.contactDao().insertContact(ContactEntity("u1", "+492", username = "Ann", customAlias = "Anni", imageUpdatedAt = 5))
        db.groupDao().insertGroup(GroupEntity("g1", "Team", createdBy = "me", memberCount = 2, createdAt = 1))
        db.groupSenderKeyDao().insertKey(GroupSenderKeyEntity("g1", "u1", "a2V5", version = 3, storedAt = 2))
        // g1 has one member's sender key and one key owned by "me", and the restore treats these
        // two kinds differently.
        db.groupSenderKeyDao().insertKey(GroupSenderKeyEntity("g1", "me", "YWx0", storedAt = 2))
        db.pollDao().insertPoll(PollEntity("p1", "Pizza?", "[\"ja\"]", "{}", "me", "u1", userVote = 0, timestamp = 3))
        db.messageDao().insertMessage(MessageEntity(chatId = "u1", senderId = "me", receiverId = "u1", content = "Hallo",
            timestamp = 10, clientMessageId = "c1", deliveryStatus = 3, isPinned = true, pinnedAt = 11))
        db.messageDao().insertMessage(MessageEntity(chatId = "g1", senderId = "u1", receiverId = "g1", content = null,
            mediaUrl = "https://x.example/a.jpg", mediaType = "image", timestamp = 20, reaction = "👍"))
    }

    @Test
    fun backupRestoresRowsKeysAndSettingsIntoAnEmptyDatabase() = runBlocking {
        CryptoManager.init(context)
        val pub = CryptoManager.ensureKeyPair(context)
        CryptoManager.generateUmk()
        CryptoManager.registerPartnerUmk("u1", ByteArray(32) { it.toByte() })
        // The UMK and the conversation keys, including the partner UMK for u1, are snapshotted
        // here to compare after the restore.
        val umk = CryptoManager.exportUmkBase64()
        val conversationKeys = CryptoManager.exportConversationKeys()
        val source = db()
        fill(source)
        val prefsA = repo("A")
        prefsA.updateThemeMode(ThemeMode.DARK)
        prefsA.setP2pContactEnabled("u1", false)
        // The token's user id "me" matches the user in the backup, which the account check needs
        // on restore.
        tokens.saveToken("tok-now", "me")

        val file = File(context.cacheDir, "test.lethe")
        val uri = documentUri(file)
        // The returned value is the path of the document Uri, "/test.lethe".
        assertEquals("/test.lethe", create(source, prefsA, uri).getOrThrow())
        assertTrue(file.readText().contains("pbkdf2-sha256"))
        assertTrue(!file.readText().contains("Hallo"))

        // Other keys on this device before the restore
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        CryptoManager.importSoftPrivateKey(Base64.encodeToString(other.private.encoded, Base64.NO_WRAP))
        // A fresh UMK replaces the snapshotted one, so equality after the restore proves the UMK
        // came from the file.
        CryptoManager.generateUmk()
        assertNotEquals(pub, CryptoManager.getEcdhPublicKey())

        val target = db()
        // This install's own sender key, made and sent to the members before the import
        val ownKey = GroupSenderKeyEntity("g1", "me", "bmV1", storedAt = 4)
        // The own key goes in before the import, with storedAt 4 and other key bytes than the
        // backed-up own key.
        target.groupSenderKeyDao().insertKey(ownKey)
        val prefsB = repo("B")
        // getOrThrow surfaces a failed restore with its own exception instead of as a later
        // mismatch.
        restore(target, prefsB, uri).getOrThrow()

        assertEquals(source.messageDao().getAllMessages(), target.messageDao().getAllMessages())
        assertEquals(source.contactDao().getAllContacts().first(), target.contactDao().getAllContacts().first())
        assertEquals(source.groupDao().getAllGroups().first(), target.groupDao().getAllGroups().first())
        // The members' keys come from the backup; the own key stays the one the members have.
        assertEquals(source.groupSenderKeyDao().getAllKeys().filter { it.ownerId != "me" } + ownKey, target.groupSenderKeyDao().getAllKeys())
        assertEquals(source.pollDao().getAllPolls(), target.pollDao().getAllPolls())
        // The running session keeps its token.
        assertEquals(source.userDao().getCurrentUser()!!.copy(authToken = "tok-now"), target.userDao().getCurrentUser())
        assertEquals(pub, CryptoManager.getEcdhPublicKey())
        assertEquals(umk, CryptoManager.exportUmkBase64())
        assertEquals(conversationKeys, CryptoManager.exportConversationKeys())
        val restoredPrefs = prefsB.userPreferencesFlow.first()
        assertEquals(ThemeMode.DARK, restoredPrefs.themeMode)
        // The set holds u1 because P2P was switched off for u1 under profile A.
        assertEquals(setOf("u1"), restoredPrefs.p2pDisabledContacts)
    }

    @Test
    fun wrongPasswordForeignAccountAndShortPasswordFailWithoutTouchingData() = runBlocking {
        CryptoManager.init(context)
        CryptoManager.ensureKeyPair(context)
        val source = db()
        fill(source)
        val prefs = repo("C")
        tokens.saveToken("tok", "me")
        val file = File(context.cacheDir, "test2.lethe")
        val uri = documentUri(file)
        // "kurz" has four characters, and the call fails with the minimum-length message.
        assertEquals("Das Passwort muss mindestens 8 Zeichen lang sein", create(source, prefs, uri, "kurz").exceptionOrNull()?.message)
        create(source, prefs, uri).getOrThrow()

        val target = db()
        // The "keep" contact must survive every failing restore below, which shows no failure path
        // clears the tables.
        target.contactDao().insertContact(ContactEntity("keep", "+499"))
        assertEquals("Falsches Passwort oder beschädigte Backup-Datei", restore(target, prefs, uri, "falsch-1234").exceptionOrNull()?.message)
        // The token now names another user, so the backup of "me" is refused as belonging to
        // another account.
        tokens.saveToken("tok", "someone-else")
        assertEquals("Das Backup gehört zu einem anderen Konto", restore(target, prefs, uri).exceptionOrNull()?.message)
        // Overwriting the file makes the next restore fail at the format check instead of at the
        // password.
        file.writeText("kein Backup")
        assertEquals("Keine gültige Backup-Datei", restore(target, prefs, uri).exceptionOrNull()?.message)
        assertEquals(listOf("keep"), target.contactDao().getAllContacts().first().map { it.userId })
        assertEquals(emptyList<MessageEntity>(), target.messageDao().getAllMessages())
    }
}
