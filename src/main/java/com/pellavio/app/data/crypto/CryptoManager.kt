package com.pellavio.app.data.crypto

import android.content.Context
import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import timber.log.Timber

/**
 * Ende-zu-Ende-Verschlüsselung der App.
 *
 * - Eigenes ECDH-Schlüsselpaar (P-256) im [SoftKeyStore]; öffentliche Schlüssel als Base64 (X.509),
 *   private als Base64 (PKCS#8). Web-Schlüssel dürfen auch roh (65 Byte, unkomprimierter Punkt) kommen.
 * - "v2:" + Base64(IV ‖ Chiffretext): AES-256-GCM mit dem per ECDH + HKDF-SHA256 abgeleiteten
 *   Shared Secret eines Kontakts oder seiner Web-Sitzung.
 * - "v3:" + Base64(IV ‖ Chiffretext): AES-256-GCM mit dem Conversation Key, abgeleitet aus der
 *   eigenen UMK (User Master Key) und der UMK des Partners.
 * - Gruppen: Base64(IV ‖ Chiffretext) mit dem Sender-Key des Absenders.
 * - Passwortgeschützte Blobs (UMK, Key-Backup) sind JSON-Umschläge mit PBKDF2-SHA256-Parametern.
 *
 * Shared Secrets, UMKs und Conversation Keys liegen nur im RAM; das ViewModel sichert die
 * letzteren selbst in seinen Prefs.
 */
object CryptoManager {

    private const val TAG = "LETHE_E2EE"
    private const val PREFIX_V2 = "v2:"
    private const val PREFIX_V3 = "v3:"

    /** Platzhalter, den [decrypt] bei fehlgeschlagener Entschlüsselung liefert. */
    const val DECRYPT_FAILED = "[🔐 Entschlüsselung fehlgeschlagen]"

    private const val KEY_BYTES = 32
    private const val GCM_IV_BYTES = 12
    private const val GCM_TAG_BITS = 128
    private const val PBKDF2_ITERATIONS = 100_000
    private const val PBKDF2_MAX_ITERATIONS = 5_000_000
    private const val INFO_ECDH = "e2ee-v2"
    private const val INFO_CONVERSATION = "e2ee-conversation-v3"

    private class SecretEntry(val key: SecretKeySpec, val partnerPub: String)

    private val random = SecureRandom()
    private val lock = Any()

    private var appContext: Context? = null
    private var store: SoftKeyStore? = null

    @Volatile private var ecdhPrivate: ECPrivateKey? = null
    @Volatile private var ecdhPrivateB64: String? = null
    @Volatile private var ecdhPublicB64: String? = null
    @Volatile private var signingPrivate: PrivateKey? = null
    @Volatile private var signingPublicB64: String? = null

    @Volatile private var umk: ByteArray? = null
    private val sharedSecrets = ConcurrentHashMap<String, SecretEntry>()
    private val webSecrets = ConcurrentHashMap<String, SecretEntry>()
    private val partnerUmks = ConcurrentHashMap<String, ByteArray>()
    private val conversationKeys = ConcurrentHashMap<String, ByteArray>()

    // ── Kontext / Soft-Keystore ──────────────────────────────────────

    /** Bindet den Soft-Keystore an den App-Kontext (auch implizit durch [ensureKeyPair]). */
    fun init(context: Context) = synchronized(lock) { attach(context) }

    private fun attach(context: Context) {
        val app = context.applicationContext ?: context
        if (app === appContext) return
        // Ein anderer App-Speicher: Schlüssel im RAM gehören nicht zu ihm.
        if (appContext != null) resetState()
        appContext = app
        store = SoftKeyStore(app)
    }

    private fun resetState() {
        ecdhPrivate = null; ecdhPrivateB64 = null; ecdhPublicB64 = null
        signingPrivate = null; signingPublicB64 = null
        umk = null
        sharedSecrets.clear(); webSecrets.clear(); partnerUmks.clear(); conversationKeys.clear()
    }

    /** Der Soft-Keystore; null vor [init] bzw. dem ersten Aufruf mit Kontext. */
    private fun store(): SoftKeyStore? = store

    // ── Eigenes ECDH-Schlüsselpaar ──────────────────────────────────

    /**
     * Stellt das ECDH-Schlüsselpaar sicher und liefert den Public Key (Base64, X.509).
     * Reihenfolge: übergebener Soft-Private-Key, dann Soft-Keystore, sonst neues Paar.
     */
    fun ensureKeyPair(context: Context, softPrivateKey: String? = null, softPublicKey: String? = null): String {
        synchronized(lock) {
            attach(context)
            if (!softPrivateKey.isNullOrBlank()) {
                if (importSoftPrivateKey(softPrivateKey)) return ecdhPublicB64!!
                Timber.tag(TAG).w("Gespeicherter Soft-Private-Key unlesbar – verwende Keystore-Paar")
            }
            val pub = loadEcdh() ?: generateEcdhKeyPair()
            if (!softPublicKey.isNullOrBlank() && softPublicKey != pub) {
                Timber.tag(TAG).w("Lokaler Public Key weicht vom Schlüsselpaar ab")
            }
            return pub
        }
    }

    /** Wie [ensureKeyPair] ohne Kontext; der Soft-Keystore braucht kein Passwort. */
    fun generateAndGetPublicKey(password: String): String = synchronized(lock) {
        loadEcdh() ?: generateEcdhKeyPair()
    }

    /** Public Key des aktuellen Schlüsselpaars; wirft, wenn keines existiert. */
    fun getEcdhPublicKey(): String = synchronized(lock) {
        loadEcdh() ?: throw IllegalStateException("Kein ECDH-Schlüsselpaar vorhanden")
    }

    /** Privater Schlüssel (Base64, PKCS#8) aus dem Soft-Keystore oder null, wenn keiner existiert. */
    fun exportSoftPrivateKey(): String? = synchronized(lock) {
        loadEcdh()
        ecdhPrivateB64
    }

    /** Übernimmt einen privaten Schlüssel (Base64, PKCS#8) als eigenes Paar; false, wenn unlesbar. */
    fun importSoftPrivateKey(privateKeyBase64: String): Boolean {
        synchronized(lock) {
            if (privateKeyBase64 == ecdhPrivateB64) return true
            val priv = try { parsePrivateKey(privateKeyBase64) } catch (e: Exception) {
                Timber.tag(TAG).w("Soft-Private-Key Import fehlgeschlagen: ${e.message}")
                return false
            }
            setEcdh(priv, privateKeyBase64, publicKeyOf(priv))
            store()?.put(SoftKeyStore.ECDH_PRIVATE to privateKeyBase64, SoftKeyStore.ECDH_PUBLIC to ecdhPublicB64)
            return true
        }
    }

    private fun setEcdh(priv: ECPrivateKey, privB64: String, pubB64: String) {
        val changed = ecdhPrivateB64 != null && ecdhPrivateB64 != privB64
        ecdhPrivate = priv; ecdhPrivateB64 = privB64; ecdhPublicB64 = pubB64
        // Mit einem anderen eigenen Schlüssel sind alle abgeleiteten Secrets ungültig.
        if (changed) clearSecrets()
    }

    /** Lädt das Paar aus dem Soft-Keystore, falls es noch nicht im RAM liegt; liefert den Public Key. */
    private fun loadEcdh(): String? {
        ecdhPublicB64?.let { return it }
        val privB64 = store()?.get(SoftKeyStore.ECDH_PRIVATE) ?: return null
        return try {
            val priv = parsePrivateKey(privB64)
            setEcdh(priv, privB64, publicKeyOf(priv))
            ecdhPublicB64
        } catch (e: Exception) {
            Timber.tag(TAG).e("Soft-Keystore-Schlüssel unlesbar: ${e.message}")
            null
        }
    }

    private fun generateEcdhKeyPair(): String {
        val kp = newEcKeyPair()
        val privB64 = b64(kp.private.encoded)
        val pubB64 = b64(kp.public.encoded)
        setEcdh(kp.private as ECPrivateKey, privB64, pubB64)
        store()?.put(SoftKeyStore.ECDH_PRIVATE to privB64, SoftKeyStore.ECDH_PUBLIC to pubB64)
        Timber.tag(TAG).i("Neues ECDH-Schlüsselpaar erzeugt")
        return pubB64
    }

    // ── Signatur-Schlüssel (ECDSA P-256) ─────────────────────────────

    /** Stellt das Signatur-Schlüsselpaar sicher und liefert dessen Public Key (Base64, X.509). */
    fun ensureSigningKeyPair(): String {
        synchronized(lock) {
            signingPublicB64?.let { return it }
            val s = store()
            val storedPriv = s?.get(SoftKeyStore.SIGNING_PRIVATE)
            if (storedPriv != null) {
                try {
                    val priv = parsePrivateKey(storedPriv)
                    signingPrivate = priv
                    signingPublicB64 = publicKeyOf(priv)
                    return signingPublicB64!!
                } catch (e: Exception) {
                    Timber.tag(TAG).e("Signatur-Schlüssel unlesbar, erzeuge neuen: ${e.message}")
                }
            }
            val kp = newEcKeyPair()
            signingPrivate = kp.private
            signingPublicB64 = b64(kp.public.encoded)
            s?.put(SoftKeyStore.SIGNING_PRIVATE to b64(kp.private.encoded), SoftKeyStore.SIGNING_PUBLIC to signingPublicB64)
            return signingPublicB64!!
        }
    }

    fun getSigningPublicKey(): String = ensureSigningKeyPair()

    /** ECDSA-Signatur (SHA-256, DER) der Bytes, Base64-kodiert. */
    fun signBytes(data: ByteArray): String {
        ensureSigningKeyPair()
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(signingPrivate)
        sig.update(data)
        return b64(sig.sign())
    }

    // ── Shared Secrets (Kontakt-App und Web-Sitzung) ────────────────

    fun hasSharedSecret(contactId: String): Boolean = sharedSecrets.containsKey(contactId)

    fun hasWebSharedSecret(contactId: String): Boolean = webSecrets.containsKey(contactId)

    /** Leitet das Secret ab, außer es liegt für denselben Partner-Key schon vor. */
    fun deriveSharedSecret(contactId: String, partnerPub: String): Boolean =
        sharedSecrets[contactId]?.partnerPub == partnerPub || forceRederiveSharedSecret(contactId, partnerPub)

    /** Leitet das Secret immer neu ab; schlägt das fehl, ist kein Secret mehr gespeichert. */
    fun forceRederiveSharedSecret(contactId: String, partnerPub: String): Boolean =
        rederive(sharedSecrets, contactId, partnerPub)

    fun deriveWebSharedSecret(contactId: String, partnerWebPubKey: String): Boolean =
        webSecrets[contactId]?.partnerPub == partnerWebPubKey || forceRederiveWebSharedSecret(contactId, partnerWebPubKey)

    fun forceRederiveWebSharedSecret(contactId: String, partnerWebPubKey: String): Boolean =
        rederive(webSecrets, contactId, partnerWebPubKey)

    private fun rederive(cache: MutableMap<String, SecretEntry>, contactId: String, partnerPub: String): Boolean =
        try {
            cache[contactId] = SecretEntry(ecdhKey(partnerPub), partnerPub)
            true
        } catch (e: Exception) {
            cache.remove(contactId)
            Timber.tag(TAG).w("Secret-Ableitung für $contactId fehlgeschlagen: ${e.message}")
            false
        }

    /** Verwirft alle abgeleiteten Shared Secrets (App und Web); Schlüsselpaar und UMKs bleiben. */
    fun clearSecrets() {
        sharedSecrets.clear()
        webSecrets.clear()
    }

    fun clearSecretForContact(contactId: String) {
        sharedSecrets.remove(contactId)
    }

    /** ECDH mit dem eigenen Private Key, danach HKDF-SHA256 auf 32 Byte. */
    private fun ecdhKey(partnerPub: String, info: String = INFO_ECDH): SecretKeySpec {
        val priv = synchronized(lock) { loadEcdh(); ecdhPrivate }
            ?: throw IllegalStateException("Kein eigenes ECDH-Schlüsselpaar")
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(priv)
        ka.doPhase(parsePublicKey(partnerPub, priv.params), true)
        return SecretKeySpec(hkdf(ka.generateSecret(), info), "AES")
    }

    // ── Nachrichten: v2 (Shared Secret) ─────────────────────────────

    /** "v2:"-Chiffrat mit dem Shared Secret; ohne Secret bleibt der Text unverändert. */
    fun encrypt(contactId: String, plaintext: String): String {
        val entry = sharedSecrets[contactId] ?: return plaintext
        return PREFIX_V2 + b64(seal(entry.key, plaintext.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Entschlüsselt ein "v2:"-Chiffrat. Anderes Format oder fehlendes Secret: Eingabe unverändert;
     * falscher Schlüssel oder verändertes Chiffrat: [DECRYPT_FAILED].
     */
    fun decrypt(contactId: String, blob: String): String {
        if (!blob.startsWith(PREFIX_V2)) return blob
        val entry = sharedSecrets[contactId] ?: return blob
        return try {
            String(open(entry.key, unb64(blob.substring(PREFIX_V2.length))), Charsets.UTF_8)
        } catch (e: Exception) {
            DECRYPT_FAILED
        }
    }

    /** "v2:"-Chiffrat für die Web-Sitzung des Kontakts; null ohne Web-Secret. */
    fun encryptForWeb(contactId: String, plaintext: String): String? {
        val entry = webSecrets[contactId] ?: return null
        return PREFIX_V2 + b64(seal(entry.key, plaintext.toByteArray(Charsets.UTF_8)))
    }

    // ── Nachrichten: v3 (Conversation Key) und universell ───────────

    /** "v3:" mit Conversation Key, sonst wie [encrypt] ("v2:" oder Klartext). */
    fun encryptUniversal(contactId: String, plaintext: String): String =
        encryptWithConversationKey(contactId, plaintext) ?: encrypt(contactId, plaintext)

    /**
     * "v3:" mit dem Conversation Key, "v2:" mit dem App- oder Web-Secret des Absenders; alles
     * andere gilt als Klartext. Wirft, wenn der Schlüssel fehlt oder nicht passt.
     */
    fun decryptUniversal(contactId: String, blob: String): String = when {
        blob.startsWith(PREFIX_V3) -> {
            val key = conversationKeys[contactId]
                ?: throw IllegalStateException("Kein Conversation Key für $contactId")
            openString(SecretKeySpec(key, "AES"), blob.substring(PREFIX_V3.length))
        }
        blob.startsWith(PREFIX_V2) -> {
            val keys = listOfNotNull(sharedSecrets[contactId]?.key, webSecrets[contactId]?.key)
            if (keys.isEmpty()) throw IllegalStateException("Kein Shared Secret für $contactId")
            openWithAny(keys, blob.substring(PREFIX_V2.length))
        }
        else -> blob
    }

    /** Versucht alle Schlüssel des Kontakts; gelingt nichts, kommt die Eingabe unverändert zurück. */
    fun decryptBestEffort(contactId: String, blob: String): String = try {
        decryptUniversal(contactId, blob)
    } catch (e: Exception) {
        blob
    }

    fun hasConversationKey(contactId: String): Boolean = conversationKeys.containsKey(contactId)

    fun encryptWithConversationKey(contactId: String, plaintext: String): String? {
        val key = conversationKeys[contactId] ?: return null
        return PREFIX_V3 + b64(seal(SecretKeySpec(key, "AES"), plaintext.toByteArray(Charsets.UTF_8)))
    }

    /** IV ‖ Chiffretext mit dem Conversation Key; null ohne Key. */
    fun encryptBytesWithConversationKey(contactId: String, data: ByteArray): ByteArray? {
        val key = conversationKeys[contactId] ?: return null
        return seal(SecretKeySpec(key, "AES"), data)
    }

    /** null ohne Key oder wenn das Chiffrat nicht passt. */
    fun decryptBytesWithConversationKey(contactId: String, data: ByteArray): ByteArray? {
        val key = conversationKeys[contactId] ?: return null
        return try { open(SecretKeySpec(key, "AES"), data) } catch (e: Exception) { null }
    }

    /** Conversation Keys (Kontakt-ID → Base64) zum Sichern in den Prefs. */
    fun exportConversationKeys(): Map<String, String> = conversationKeys.mapValues { b64(it.value) }

    /** Gesicherte Conversation Keys laden; bereits abgeleitete Keys haben Vorrang. */
    fun importConversationKeys(keys: Map<String, String>) {
        keys.forEach { (contactId, keyB64) ->
            val bytes = try { unb64(keyB64) } catch (e: Exception) { null }
            if (bytes != null && bytes.size == KEY_BYTES) conversationKeys.putIfAbsent(contactId, bytes)
        }
    }

    // ── UMK (User Master Key) ───────────────────────────────────────

    fun hasUmk(): Boolean = umk != null

    fun generateUmk() = setUmk(randomBytes(KEY_BYTES))

    fun getUmkBytes(): ByteArray? = umk?.copyOf()

    fun exportUmkBase64(): String? = umk?.let { b64(it) }

    fun importUmkFromBase64(umkBase64: String): Boolean {
        val bytes = try { unb64(umkBase64) } catch (e: Exception) { return false }
        if (bytes.size != KEY_BYTES) return false
        setUmk(bytes)
        return true
    }

    /** UMK als passwortgeschützter JSON-Umschlag für den Server; null ohne UMK. */
    fun encryptUmkWithPassword(password: String): String? = umk?.let { sealWithPassword(password, it) }

    /** false bei falschem Passwort oder beschädigtem Blob; die bisherige UMK bleibt dann. */
    fun decryptUmkWithPassword(password: String, encryptedUmk: String): Boolean = try {
        val bytes = openWithPassword(password, encryptedUmk)
        if (bytes.size == KEY_BYTES) { setUmk(bytes); true } else false
    } catch (e: Exception) {
        Timber.tag("LETHE_UMK").w("UMK-Entschlüsselung fehlgeschlagen: ${e.message}")
        false
    }

    private fun setUmk(bytes: ByteArray) {
        umk = bytes.copyOf()
        partnerUmks.forEach { (peerId, partner) -> conversationKeys[peerId] = conversationKeyOf(bytes, partner) }
    }

    /** Merkt die UMK des Partners und leitet daraus (mit der eigenen UMK) den Conversation Key ab. */
    fun registerPartnerUmk(peerId: String, partnerUmk: ByteArray) {
        partnerUmks[peerId] = partnerUmk.copyOf()
        umk?.let { conversationKeys[peerId] = conversationKeyOf(it, partnerUmk) }
    }

    /** Partner-UMKs (Partner-ID → Base64). */
    fun exportPartnerUmks(): Map<String, String> = partnerUmks.mapValues { b64(it.value) }

    /** Beide Seiten erhalten denselben Key: die UMKs gehen sortiert in HKDF ein. */
    private fun conversationKeyOf(a: ByteArray, b: ByteArray): ByteArray {
        val (lo, hi) = if (compareUnsigned(a, b) <= 0) a to b else b to a
        return hkdf(lo + hi, INFO_CONVERSATION)
    }

    private fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    // ── Gruppen: Sender-Keys ────────────────────────────────────────

    /** Neuer zufälliger Sender-Key (32 Byte) für die eigene Gruppen-Absenderkette. */
    fun generateSenderKey(): ByteArray = randomBytes(KEY_BYTES)

    /** Base64(IV ‖ Chiffretext); jedes Mitglied mit dem Sender-Key kann es lesen. */
    fun encryptGroupMessage(senderKey: ByteArray, plaintext: String): String =
        b64(seal(SecretKeySpec(senderKey, "AES"), plaintext.toByteArray(Charsets.UTF_8)))

    /** null bei falschem Sender-Key oder verändertem Chiffrat. */
    fun decryptGroupMessage(senderKey: ByteArray, blob: String): String? = try {
        openString(SecretKeySpec(senderKey, "AES"), blob)
    } catch (e: Exception) { null }

    fun encryptBytesWithSenderKey(senderKey: ByteArray, data: ByteArray): ByteArray =
        seal(SecretKeySpec(senderKey, "AES"), data)

    fun decryptBytesWithSenderKey(senderKey: ByteArray, data: ByteArray): ByteArray? = try {
        open(SecretKeySpec(senderKey, "AES"), data)
    } catch (e: Exception) { null }

    // ── Key-Backup und Key-Sync ─────────────────────────────────────

    /**
     * Verschlüsselt die eigenen privaten Schlüssel mit der Passphrase.
     * Liefert (Backup-Blob, ECDH-Public-Key) oder null, wenn kein Schlüsselpaar existiert.
     */
    fun encryptKeyForBackup(passphrase: String): Pair<String, String>? {
        synchronized(lock) {
            val pub = loadEcdh() ?: return null
            val material = JSONObject().put("ecdh_private", ecdhPrivateB64).put("ecdh_public", pub)
            store()?.get(SoftKeyStore.SIGNING_PRIVATE)?.let { material.put("signing_private", it) }
            return sealWithPassword(passphrase, material.toString().toByteArray(Charsets.UTF_8)) to pub
        }
    }

    /**
     * Entschlüsselt ein Key-Backup und übernimmt die Schlüssel in den Soft-Keystore.
     * Liefert den wiederhergestellten Public Key oder null (falsches Passwort, beschädigt).
     */
    fun decryptAndLoadKeyBackup(password: String, backupBlob: String): String? {
        return try {
            val material = JSONObject(String(openWithPassword(password, backupBlob), Charsets.UTF_8))
            val signingB64 = material.optString("signing_private").takeIf { it.isNotBlank() }
            val signing = signingB64?.let { parsePrivateKey(it) }
            synchronized(lock) {
                if (!importSoftPrivateKey(material.getString("ecdh_private"))) return null
                if (signing != null) {
                    signingPrivate = signing
                    signingPublicB64 = publicKeyOf(signing)
                    store()?.put(SoftKeyStore.SIGNING_PRIVATE to signingB64, SoftKeyStore.SIGNING_PUBLIC to signingPublicB64)
                }
                ecdhPublicB64
            }
        } catch (e: Exception) {
            Timber.tag("LETHE_KEYS").w("Key-Backup unlesbar: ${e.message}")
            null
        }
    }

    /**
     * Key-Sync für die Web-Sitzung: JSON mit UMK, Gruppen-Keys und Partner-UMKs als "v2:"-Chiffrat,
     * abgeleitet aus dem eigenen ECDH-Key und [webSessionPub]. null bei Fehlern.
     */
    fun encryptKeySyncPayload(
        webSessionPub: String,
        androidPub: String,
        umk: String?,
        groupKeysJson: String?,
        partnerUmksJson: String?
    ): String? = try {
        val json = JSONObject().put("android_pub", androidPub).put("umk", umk)
        groupKeysJson?.let { json.put("group_keys", JSONObject(it)) }
        partnerUmksJson?.let { json.put("partner_umks", JSONObject(it)) }
        PREFIX_V2 + b64(seal(ecdhKey(webSessionPub), json.toString().toByteArray(Charsets.UTF_8)))
    } catch (e: Exception) {
        Timber.tag("LETHE_KEY_SYNC").w("Key-Sync-Verschlüsselung fehlgeschlagen: ${e.message}")
        null
    }

    /** Gegenstück zu [encryptKeySyncPayload] auf dem empfangenden Gerät; null bei Fehlern. */
    fun decryptKeySyncPayload(androidPub: String, encryptedSyncKey: String): String? = try {
        openString(ecdhKey(androidPub), encryptedSyncKey.removePrefix(PREFIX_V2))
    } catch (e: Exception) {
        Timber.tag("LETHE_KEY_SYNC").w("Key-Sync-Entschlüsselung fehlgeschlagen: ${e.message}")
        null
    }

    // ── Passwortgeschützte Umschläge (PBKDF2 + AES-GCM) ─────────────

    /** {"v":1,"kdf":"pbkdf2-sha256","iter":…,"salt":…,"iv":…,"ct":…} */
    internal fun sealWithPassword(password: String, data: ByteArray): String {
        val salt = randomBytes(16)
        val sealed = seal(passwordKey(password, salt, PBKDF2_ITERATIONS), data)
        return JSONObject()
            .put("v", 1).put("kdf", "pbkdf2-sha256").put("iter", PBKDF2_ITERATIONS)
            .put("salt", b64(salt))
            .put("iv", b64(sealed.copyOfRange(0, GCM_IV_BYTES)))
            .put("ct", b64(sealed.copyOfRange(GCM_IV_BYTES, sealed.size)))
            .toString()
    }

    /** Wirft bei falschem Passwort, fremdem Format oder verändertem Inhalt. */
    internal fun openWithPassword(password: String, envelope: String): ByteArray {
        val json = JSONObject(envelope)
        require(json.optString("kdf") == "pbkdf2-sha256") { "Unbekanntes KDF" }
        val iterations = json.getInt("iter")
        require(iterations in 1..PBKDF2_MAX_ITERATIONS) { "Ungültige Iterationszahl" }
        val key = passwordKey(password, unb64(json.getString("salt")), iterations)
        return open(key, unb64(json.getString("iv")) + unb64(json.getString("ct")))
    }

    private fun passwordKey(password: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BYTES * 8)
        try {
            val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(raw, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    // ── Bausteine ───────────────────────────────────────────────────

    /** AES-256-GCM mit zufälligem 12-Byte-IV; Ergebnis IV ‖ Chiffretext ‖ Tag. */
    private fun seal(key: SecretKeySpec, data: ByteArray): ByteArray {
        val iv = randomBytes(GCM_IV_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        return iv + cipher.doFinal(data)
    }

    private fun open(key: SecretKeySpec, data: ByteArray): ByteArray {
        require(data.size > GCM_IV_BYTES) { "Chiffrat zu kurz" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_BYTES))
        return cipher.doFinal(data, GCM_IV_BYTES, data.size - GCM_IV_BYTES)
    }

    private fun openString(key: SecretKeySpec, payloadB64: String): String =
        String(open(key, unb64(payloadB64)), Charsets.UTF_8)

    private fun openWithAny(keys: List<SecretKeySpec>, payloadB64: String): String {
        var last: Exception? = null
        for (key in keys) {
            try { return openString(key, payloadB64) } catch (e: Exception) { last = e }
        }
        throw last ?: IllegalStateException("Kein Schlüssel")
    }

    /** HKDF-SHA256 (RFC 5869) ohne Salt. */
    private fun hkdf(ikm: ByteArray, info: String, length: Int = KEY_BYTES): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ArrayList<Byte>(length)
        var block = ByteArray(0)
        var counter = 1
        while (out.size < length) {
            mac.update(block)
            mac.update(info.toByteArray(Charsets.UTF_8))
            mac.update(counter.toByte())
            block = mac.doFinal()
            block.forEach { if (out.size < length) out.add(it) }
            counter++
        }
        return out.toByteArray()
    }

    private fun newEcKeyPair() = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"), random)
    }.generateKeyPair()

    private fun parsePrivateKey(base64: String): ECPrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(unb64(base64))) as ECPrivateKey

    /** Öffentlicher Schlüssel als X.509 (Base64) oder roh als unkomprimierter Punkt (65 Byte). */
    private fun parsePublicKey(base64: String, params: ECParameterSpec): ECPublicKey {
        val bytes = unb64(base64)
        val spec = if (bytes.size == 65 && bytes[0] == 0x04.toByte()) {
            val x = BigInteger(1, bytes.copyOfRange(1, 33))
            val y = BigInteger(1, bytes.copyOfRange(33, 65))
            ECPublicKeySpec(ECPoint(x, y), params)
        } else null
        val factory = KeyFactory.getInstance("EC")
        return (if (spec != null) factory.generatePublic(spec) else factory.generatePublic(X509EncodedKeySpec(bytes))) as ECPublicKey
    }

    /** Public Key zu einem privaten Schlüssel: Q = d·G, da PKCS#8 ihn nicht immer enthält. */
    private fun publicKeyOf(priv: ECPrivateKey): String {
        val params = priv.params
        val q = multiply(priv.s, params.generator, params)
        return b64(KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(q, params)).encoded)
    }

    private fun multiply(k: BigInteger, g: ECPoint, params: ECParameterSpec): ECPoint {
        var result = ECPoint.POINT_INFINITY
        for (i in k.bitLength() - 1 downTo 0) {
            result = add(result, result, params)
            if (k.testBit(i)) result = add(result, g, params)
        }
        return result
    }

    private fun add(p1: ECPoint, p2: ECPoint, params: ECParameterSpec): ECPoint {
        if (p1 == ECPoint.POINT_INFINITY) return p2
        if (p2 == ECPoint.POINT_INFINITY) return p1
        val p = (params.curve.field as ECFieldFp).p
        val lambda = if (p1.affineX == p2.affineX) {
            if (p1.affineY != p2.affineY || p1.affineY.signum() == 0) return ECPoint.POINT_INFINITY
            p1.affineX.pow(2).multiply(BigInteger.valueOf(3)).add(params.curve.a)
                .multiply(p1.affineY.shiftLeft(1).modInverse(p)).mod(p)
        } else {
            p2.affineY.subtract(p1.affineY).multiply(p2.affineX.subtract(p1.affineX).modInverse(p)).mod(p)
        }
        val x = lambda.pow(2).subtract(p1.affineX).subtract(p2.affineX).mod(p)
        val y = lambda.multiply(p1.affineX.subtract(x)).subtract(p1.affineY).mod(p)
        return ECPoint(x, y)
    }

    private fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun unb64(s: String): ByteArray = Base64.decode(s.trim(), Base64.DEFAULT)
}
