/*
 * Backs up and restores the app's whole local state as one password-sealed file. createBackup
 * gathers the database tables, key material and preferences into a JSON object, gzips its UTF-8
 * text and seals it with CryptoManager.sealWithPassword. restoreBackup runs the same path
 * backwards: it checks format, version and account, parses every section, then imports the keys
 * and replaces the tables. Both run on Dispatchers.IO inside guarded, so callers get a Result
 * whose failure carries a user-readable BackupException message. The same password seals the file
 * and the private-key blob inside it, so restore needs only one password.
 */
package com.pellavio.app.data

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.ContactDao
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupDao
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.data.local.GroupSenderKeyDao
import com.pellavio.app.data.local.GroupSenderKeyEntity
import com.pellavio.app.data.local.MessageDao
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.PollDao
import com.pellavio.app.data.local.PollEntity
import com.pellavio.app.data.local.UserDao
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.data.local.UserPreferencesRepository
import com.pellavio.app.data.network.TokenManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Vollständiges Backup als verschlüsselte ".lethe"-Datei: Konto, Kontakte, Nachrichten, Gruppen,
 * Sender-Keys und Umfragen aus der Datenbank, die eigenen Schlüssel aus dem [CryptoManager]
 * (Schlüsselpaar, UMK, Partner-UMKs, Conversation Keys) und die Einstellungen des Profils.
 *
 * Die Datei ist ein Passwort-Umschlag des [CryptoManager] (PBKDF2 + AES-GCM) um das
 * GZIP-komprimierte JSON; ohne das Passwort ist nichts daraus lesbar.
 */
object BackupManager {

    /** Wohin der Export geht; für Nextcloud braucht der Dialog zusätzlich URL und Zugangsdaten. */
    enum class BackupDestination { LOCAL_FILE, GOOGLE_DRIVE, NEXTCLOUD }

    /** Mindestlänge des Backup-Passworts (dieselbe Regel wie im Export-Dialog). */
    const val MIN_PASSWORD_LENGTH = 8

    private const val TAG = "LETHE_BACKUP"
    /**
     * Written as "format" and compared exactly on restore; any other value rejects the file.
     */
    private const val FORMAT = "lethe-backup"
    /**
     * Restore accepts this version or lower, and a file without "version" counts as 0, so only
     * newer backups are refused.
     */
    private const val VERSION = 1

    /**
     * Serializes entities and preferences by reflection, so unless a field is annotated otherwise,
     * the entity field names become the JSON keys that restore reads back.
     */
    private val gson = Gson()

    /** Fehler mit einer Meldung, die so dem Nutzer gezeigt wird. */
    class BackupException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /**
     * Prüft, ob [password] als Backup-Passwort taugt (mindestens [MIN_PASSWORD_LENGTH] Zeichen).
     * Nach dem Login aufgerufen; ein zu kurzes Passwort wird nur protokolliert.
     */
    fun checkRequirements(password: String): Boolean {
        val ok = password.length >= MIN_PASSWORD_LENGTH
        if (!ok) Timber.tag(TAG).w("Passwort zu kurz für Backups (mindestens $MIN_PASSWORD_LENGTH Zeichen)")
        return ok
    }

    /**
     * Schreibt das Backup nach [outputUri]. [onProgress] meldet 0–1; im Erfolg ist der Wert der
     * Pfad der Datei.
     */
    suspend fun createBackup(
        context: Context,
        password: String,
        outputUri: Uri,
        userDao: UserDao,
        contactDao: ContactDao,
        messageDao: MessageDao,
        groupDao: GroupDao,
        groupSenderKeyDao: GroupSenderKeyDao,
        pollDao: PollDao,
        tokenManager: TokenManager,
        prefsRepository: UserPreferencesRepository,
        onProgress: (Float) -> Unit,
    ): Result<String> = withContext(Dispatchers.IO) {
        // Everything inside the block may suspend because guarded is inline; a thrown
        // BackupException surfaces unchanged as the Result's failure.
        guarded("Backup") {
            if (!checkRequirements(password)) {
                throw BackupException("Das Passwort muss mindestens $MIN_PASSWORD_LENGTH Zeichen lang sein")
            }
            // CryptoManager must be bound to the app context before exportKeys reads the key pair
            // from its store.
            CryptoManager.init(context)
            onProgress(0f)
            val user = userDao.getCurrentUser()
            val payload = JsonObject().apply {
                addProperty("format", FORMAT)
                addProperty("version", VERSION)
                addProperty("created_at", System.currentTimeMillis())
                // Falls back to the token's user id when no user row exists; restore compares this
                // value with the logged-in account.
                addProperty("user_id", user?.userId ?: tokenManager.getUserId())
                // A missing user becomes JSON null, which restore skips because it only accepts an
                // object there.
                add("user", gson.toJsonTree(user))
                add("contacts", gson.toJsonTree(contactDao.getAllContacts().first()))
                onProgress(0.1f)
                add("messages", gson.toJsonTree(messageDao.getAllMessages()))
                onProgress(0.3f)
                add("groups", gson.toJsonTree(groupDao.getAllGroups().first()))
                add("group_sender_keys", gson.toJsonTree(groupSenderKeyDao.getAllKeys()))
                add("polls", gson.toJsonTree(pollDao.getAllPolls()))
                add("keys", exportKeys(password))
                onProgress(0.5f)
                // The stored password is stripped from the preferences so it is not in the file,
                // and restorePrefs does not write one back either.
                add("prefs", gson.toJsonTree(prefsRepository.userPreferencesFlow.first()).asJsonObject.apply { remove("password") })
            }
            // The order is JSON text, UTF-8 bytes, gzip, then the PBKDF2/AES-GCM envelope, which
            // is itself JSON text written out as UTF-8.
            val sealed = CryptoManager.sealWithPassword(password, gzip(payload.toString().toByteArray(Charsets.UTF_8)))
            onProgress(0.8f)
            // Eine eigene Datei (file://, etwa der Zwischenstand für Drive und Nextcloud) wird direkt geschrieben.
            val out = (if (outputUri.scheme == "file") outputUri.path?.let { java.io.FileOutputStream(it) } else context.contentResolver.openOutputStream(outputUri, "wt"))
                ?: throw BackupException("Zieldatei kann nicht geöffnet werden")
            // For content URIs the "wt" mode truncates, so an older, larger file at the same place
            // leaves no trailing bytes behind the new envelope.
            out.use { it.write(sealed.toByteArray(Charsets.UTF_8)) }
            onProgress(1f)
            Timber.tag(TAG).i("Backup erstellt: ${payload.getAsJsonArray("messages").size()} Nachrichten")
            // The success value is the URI path, or the full URI string when the URI has no path.
            outputUri.path ?: outputUri.toString()
        }
    }

    /**
     * Stellt ein Backup aus [inputUri] wieder her. Die Tabellen des Backups ersetzen die lokalen,
     * die Schlüssel kommen in den [CryptoManager]. Ein falsches Passwort, eine fremde Datei oder ein
     * Backup eines anderen Kontos ändert nichts.
     */
    suspend fun restoreBackup(
        context: Context,
        password: String,
        inputUri: Uri,
        userDao: UserDao,
        contactDao: ContactDao,
        messageDao: MessageDao,
        groupDao: GroupDao,
        groupSenderKeyDao: GroupSenderKeyDao,
        pollDao: PollDao,
        tokenManager: TokenManager,
        prefsRepository: UserPreferencesRepository,
        onProgress: (Float) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        guarded("Wiederherstellung") {
            onProgress(0f)
            // Reads the whole file into memory as one string; a null stream from the resolver
            // becomes a user-facing error.
            val envelope = context.contentResolver.openInputStream(inputUri)?.use { String(it.readBytes(), Charsets.UTF_8) }
                ?: throw BackupException("Backup-Datei kann nicht gelesen werden")
            val plain = try {
                CryptoManager.openWithPassword(password, envelope)
            } catch (e: AEADBadTagException) {
                throw BackupException("Falsches Passwort oder beschädigte Backup-Datei", e)
            } catch (e: Exception) {
                throw BackupException("Keine gültige Backup-Datei", e)
            }
            onProgress(0.3f)
            // gunzip turns a broken gzip stream into its own BackupException; other parse errors,
            // including a payload that is not a JSON object, are wrapped by guarded.
            val payload = JsonParser.parseString(String(gunzip(plain), Charsets.UTF_8)).asJsonObject
            // Example: version 1, or a missing version read as 0, passes; version 2 is refused.
            if (payload.str("format") != FORMAT || (payload.get("version")?.asInt ?: 0) > VERSION) {
                throw BackupException("Backup-Format wird nicht unterstützt")
            }
            val backupUserId = payload.str("user_id")
            val currentUserId = tokenManager.getUserId()
            // The check only runs when both ids are known, so a backup without user_id, or a
            // session without a user id, restores into any account.
            if (backupUserId != null && currentUserId != null && backupUserId != currentUserId) {
                throw BackupException("Das Backup gehört zu einem anderen Konto")
            }
            // Erst alles lesen, dann schreiben: ein unlesbarer Teil lässt die Daten unberührt.
            val user = payload.get("user")?.takeIf { it.isJsonObject }?.let { gson.fromJson(it, UserEntity::class.java) }
            // A missing or non-array section gives an empty list, so that table is cleared below
            // and stays empty.
            val contacts = payload.list("contacts", Array<ContactEntity>::class.java)
            val messages = payload.list("messages", Array<MessageEntity>::class.java)
            val groups = payload.list("groups", Array<GroupEntity>::class.java)
            val senderKeys = payload.list("group_sender_keys", Array<GroupSenderKeyEntity>::class.java)
            val polls = payload.list("polls", Array<PollEntity>::class.java)
            val prefs = payload.get("prefs")?.takeIf { it.isJsonObject }?.let { gson.fromJson(it, UserPreferences::class.java) }

            CryptoManager.init(context)
            // Keys are imported before any table is touched, so a BackupException from importKeys
            // stops the restore with the tables unchanged.
            payload.get("keys")?.takeIf { it.isJsonObject }?.let { importKeys(password, it.asJsonObject) }
            onProgress(0.4f)

            // Without a user object in the file, the current user row stays as it is.
            if (user != null) {
                userDao.clearUser()
                // Die laufende Sitzung behält ihr Token.
                userDao.insertUser(user.copy(authToken = tokenManager.getToken() ?: user.authToken))
            }
            // Contacts and groups are replaced, not merged: local rows absent from the backup are
            // gone afterwards.
            contactDao.clearAll()
            contacts.forEach { contactDao.insertContact(it) }
            groupDao.clearAll()
            groups.forEach { groupDao.insertGroup(it) }
            // The install's own sender keys, already sent to the members, stay in place of the backup's.
            val ownSenderKeys = groupSenderKeyDao.getAllKeys().filter { it.ownerId == currentUserId }
            groupSenderKeyDao.clearAll()
            (senderKeys + ownSenderKeys).forEach { groupSenderKeyDao.insertKey(it) }
            pollDao.clearAll()
            polls.forEach { pollDao.insertPoll(it) }
            onProgress(0.5f)
            messageDao.clearAll()
            // Example for 1,000 messages: index 0 reports 0.5, index 200 reports 0.59 and index
            // 800 reports 0.86; the final 1f follows after the preferences.
            messages.forEachIndexed { i, m ->
                messageDao.insertMessage(m)
                if (i % 200 == 0) onProgress(0.5f + 0.45f * i / messages.size)
            }
            // Preferences come last, after all tables, and only when the file holds a prefs
            // object.
            prefs?.let { restorePrefs(prefsRepository, it) }
            onProgress(1f)
            Timber.tag(TAG).i("Backup wiederhergestellt: ${messages.size} Nachrichten, ${contacts.size} Kontakte")
        }
    }

    /** Führt [block] aus; Fehler (außer Abbruch) werden zu einem Result mit lesbarer Meldung. */
    private inline fun <T> guarded(what: String, block: () -> T): Result<T> = try {
        // The block is inlined, so suspend calls inside it are allowed and run in the caller's
        // coroutine.
        Result.success(block())
    } catch (e: CancellationException) {
        // Cancellation is rethrown so withContext and the caller still see the coroutine cancelled
        // instead of a failed Result.
        throw e
    } catch (e: BackupException) {
        // Expected failures are logged as warnings without a stack trace, because their message
        // already says what went wrong.
        Timber.tag(TAG).w("$what fehlgeschlagen: ${e.message}")
        Result.failure(e)
    } catch (e: Exception) {
        Timber.tag(TAG).e(e, "$what fehlgeschlagen")
        // Unexpected exceptions are wrapped so the failure is always a BackupException; without a
        // message, the class name, for example "NullPointerException", is shown.
        Result.failure(BackupException(e.message ?: e.javaClass.simpleName, e))
    }

    // ── Schlüssel ────────────────────────────────────────────────────

    private fun exportKeys(password: String): JsonObject = JsonObject().apply {
        // Privates ECDH- und Signatur-Schlüsselmaterial als Key-Backup-Blob des CryptoManager
        CryptoManager.encryptKeyForBackup(password)?.let { addProperty("key_backup", it.first) }
        // Absent when CryptoManager holds no UMK; importKeys then leaves the current UMK
        // unchanged.
        CryptoManager.exportUmkBase64()?.let { addProperty("umk", it) }
        // Both maps are id-to-Base64 entries, written as JSON objects and read back through map().
        add("partner_umks", gson.toJsonTree(CryptoManager.exportPartnerUmks()))
        add("conversation_keys", gson.toJsonTree(CryptoManager.exportConversationKeys()))
    }

    private fun importKeys(password: String, keys: JsonObject) {
        // The blob was sealed with the backup password, so the same password opens it; a null
        // result aborts the restore.
        keys.str("key_backup")?.let {
            CryptoManager.decryptAndLoadKeyBackup(password, it) ?: throw BackupException("Schlüssel im Backup sind unlesbar")
        }
        // Setting the UMK also rederives conversation keys for any partner UMKs already held in
        // memory.
        keys.str("umk")?.let { if (!CryptoManager.importUmkFromBase64(it)) throw BackupException("UMK im Backup ist unlesbar") }
        keys.map("partner_umks").forEach { (peerId, b64) ->
            CryptoManager.registerPartnerUmk(peerId, Base64.decode(b64, Base64.DEFAULT))
        }
        // Partner UMKs are registered first, so their conversation keys are derived from the UMK
        // just set; importConversationKeys only fills ids that are still missing.
        CryptoManager.importConversationKeys(keys.map("conversation_keys"))
    }

    // ── Einstellungen ────────────────────────────────────────────────

    /**
     * Übernimmt die Einstellungen des Backups. Anmeldedaten und Gerätebezogenes (Biometrie,
     * App-Sperre, lokale Datei-URIs, Server-Zwischenstände) bleiben wie auf diesem Gerät.
     */
    private suspend fun restorePrefs(repo: UserPreferencesRepository, p: UserPreferences) = with(repo) {
        // Each setter is a separate repository call; credentials and the device-bound values named
        // in the KDoc are left out on purpose.
        updateThemeMode(p.themeMode); updateAppTheme(p.appTheme)
        updatePrimaryColor(p.primaryColor); updateAccentColor(p.accentColor)
        updateBubbleColor(p.bubbleColor); updateBubbleColorPartner(p.bubbleColorPartner)
        updateBubbleColor2(p.bubbleColor2); updateBubbleColorPartner2(p.bubbleColorPartner2)
        updateBarColor(p.barColor); updateBackgroundColor(p.backgroundColor)
        updateFocusBorderColor(p.focusBorderColor); updateFocusBorderColor2(p.focusBorderColor2)
        setNotificationsEnabled(p.notificationsEnabled); setVibrationEnabled(p.vibrationEnabled)
        setSoundEnabled(p.soundEnabled); setFontSize(p.fontSize); setAvatarSizeMultiplier(p.avatarSize)
        setShowOnlineStatus(p.showOnlineStatus); setReadReceipts(p.readReceiptsEnabled)
        setStatusVisible(p.statusVisible); setReadReceiptAfterReply(p.readReceiptAfterReply)
        setDatingRadius(p.datingRadius); setNearbyGenderFilter(p.nearbyGenderFilter)
        setNearbyAgeMin(p.nearbyAgeMin); setNearbyAgeMax(p.nearbyAgeMax)
        setNearbyFriendshipOnly(p.nearbyFriendshipOnly)
        setChatSoundReceive(p.chatSoundReceive); setChatSoundSend(p.chatSoundSend)
        setNotificationSound(p.notificationSound); setVibrationPattern(p.vibrationPattern)
        setTorMode(p.torMode); setOnionAddress(p.onionAddress); setHomeServerUrl(p.homeServerUrl)
        setDecentralizedMode(p.decentralizedMode); setHiddenNavItems(p.hiddenNavItems)
        setEnterToSend(p.enterToSend); setScreenshotNoticesEnabled(p.screenshotNotices)
        setP2pInternetEnabled(p.p2pInternetEnabled)
        // This only disables: contacts disabled in the backup become disabled here, while contacts
        // disabled only on this device stay disabled.
        p.p2pDisabledContacts.forEach { setP2pContactEnabled(it, false) }
        setContactsAppIntegration(p.contactsAppIntegration); setAudioQuality(p.audioQuality)
        setAudioOutputChannel(p.audioOutputChannel); setBluetoothHeadsetEnabled(p.bluetoothHeadsetEnabled)
        setChatBackupEnabled(p.chatBackupEnabled); setMediaEncryptionEnabled(p.mediaEncryptionEnabled)
    }

    // ── Bausteine ────────────────────────────────────────────────────

    private fun JsonObject.str(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Reads an object of string values. A missing entry gives an empty map, while a present
     * non-object or a non-string value throws.
     */
    private fun JsonObject.map(name: String): Map<String, String> =
        getAsJsonObject(name)?.entrySet()?.associate { (k, v: JsonElement) -> k to v.asString } ?: emptyMap()

    /**
     * Gson reads into the given array class because a generic List<T> would lose T at runtime; the
     * array is then turned into a list.
     */
    private fun <T> JsonObject.list(name: String, type: Class<Array<T>>): List<T> =
        get(name)?.takeIf { it.isJsonArray }?.let { gson.fromJson(it, type).toList() } ?: emptyList()

    /**
     * use closes the GZIP stream before toByteArray, which writes the gzip trailer; reading the
     * buffer earlier would give a truncated stream.
     */
    private fun gzip(data: ByteArray): ByteArray =
        ByteArrayOutputStream().also { bos -> GZIPOutputStream(bos).use { it.write(data) } }.toByteArray()

    private fun gunzip(data: ByteArray): ByteArray = try {
        GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }
    } catch (e: IOException) {
        // Corrupt or truncated gzip data raises an IOException here, which is mapped to a message
        // the user can read.
        throw BackupException("Backup-Datei ist beschädigt", e)
    }
}
