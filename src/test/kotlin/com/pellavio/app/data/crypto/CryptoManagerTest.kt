/*
 * Exercises the CryptoManager object under Robolectric: ECDH key pairs with per-partner secrets
 * and v2 blobs, UMK-based conversation keys with v3 blobs and password-wrapped UMKs, group sender
 * keys, and a password-protected key backup. There is only the one object, so each test plays both
 * parties by swapping its identity with importSoftPrivateKey, ensureKeyPair or importUmkFromBase64
 * partway through. The order of steps matters because derived secrets and the active keys stay in
 * the object between calls.
 */
package com.pellavio.app.data.crypto

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The object itself, not an instance: keys and secrets set by one call are what the next call
     * uses.
     */
    private val cm = CryptoManager

    @Before
    fun setUp() = cm.init(context)

    /**
     * NO_WRAP keeps each key on one line, so the string comparisons with CryptoManager's own
     * Base64 output at 147 and 153 can match.
     */
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    /**
     * A P-256 key pair made outside CryptoManager, so importing it proves foreign PKCS#8 keys are
     * accepted.
     */
    private fun newKeyPair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * Turns an X.509 Base64 public key into the uncompressed point 0x04 || X || Y, 65 bytes in
     * all, which is the form deriveWebSharedSecret takes.
     */
    private fun rawPoint(pubB64: String): String {
        val w = (KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(pubB64, 0))) as ECPublicKey).w
        // BigInteger.toByteArray can add a leading sign byte (33 bytes) or come out short;
        // takeLast(32) drops the sign byte and the zero fill pads a short one, so a 31-byte
        // coordinate gets one leading zero.
        fun fixed(v: java.math.BigInteger) = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
        return b64(byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY))
    }
    private fun tamper(blob: String): String {
        // Keeps the three-character prefix and flips the lowest bit of the last decoded byte. The
        // result is the same for the same input, which lets 165 compare two separate tamper calls.
        val bytes = Base64.decode(blob.substring(3), 0).also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        return blob.substring(0, 3) + b64(bytes)
    }

    @Test
    fun twoPartiesDeriveTheSameSecretAndReadEachOther() {
        val pubA = cm.ensureKeyPair(context)
        // Saved so that A's exact identity can be restored at 153 once B's key has replaced it.
        val privA = cm.exportSoftPrivateKey()!!
        assertTrue(pubA.length > 100)

        // Party B: a foreign PKCS#8 key; its public key must be recomputed from the private key.
        val kpB = newKeyPair()
        // From here on the object speaks as B, and getEcdhPublicKey must rebuild B's public key
        // from the private key alone.
        assertTrue(cm.importSoftPrivateKey(b64(kpB.private.encoded)))
        val pubB = cm.getEcdhPublicKey()
        assertEquals(b64(kpB.public.encoded), pubB)
        cm.deriveSharedSecret("A", pubA)
        val fromB = cm.encrypt("A", "Hallo A")
        assertTrue(fromB.startsWith("v2:"))

        // Back to A via its exported key; the secrets of B's key are gone.
        assertEquals(pubA, cm.ensureKeyPair(context, privA, pubA))
        // Changing the key pair discards the secrets derived with the old key; otherwise B's
        // secret for "A" would still be used.
        assertFalse(cm.hasSharedSecret("A"))
        cm.deriveSharedSecret("B", pubB)
        assertEquals("Hallo A", cm.decrypt("B", fromB))
        assertEquals("Hallo A", cm.decryptUniversal("B", fromB))
        // A's web copy for B's web session (raw P-256 point) is readable by B's key.
        assertTrue(cm.deriveWebSharedSecret("B-web", rawPoint(pubB)))
        val webBlob = cm.encryptForWeb("B-web", "Hallo Web")!!

        // Tampered ciphertext: placeholder from decrypt, exception from decryptUniversal, input from best effort.
        assertEquals(CryptoManager.DECRYPT_FAILED, cm.decrypt("B", tamper(fromB)))
        try { cm.decryptUniversal("B", tamper(fromB)); fail() } catch (_: Exception) {}
        assertEquals(tamper(fromB), cm.decryptBestEffort("B", tamper(fromB)))
        // No secret: unchanged in both directions; plaintext passes through decryptUniversal.
        assertEquals(fromB, cm.decrypt("C", fromB))
        assertEquals("klar", cm.encrypt("C", "klar"))
        // Unlike encrypt, encryptForWeb gives null without a secret instead of passing the plain
        // text through.
        assertNull(cm.encryptForWeb("C", "klar"))
        assertEquals("klar", cm.decryptUniversal("C", "klar"))

        cm.importSoftPrivateKey(b64(kpB.private.encoded))
        // Forces a fresh derivation for "A" even if one is cached, so the secret comes from B's
        // key just imported. Reading webBlob with it shows that the raw-point secret and the X.509
        // secret agree.
        cm.forceRederiveSharedSecret("A", pubA)
        assertEquals("Hallo Web", cm.decryptUniversal("A", webBlob))
        // A wrong partner key yields a different secret.
        cm.forceRederiveSharedSecret("A", b64(newKeyPair().public.encoded))
        assertEquals(CryptoManager.DECRYPT_FAILED, cm.decrypt("A", fromB))
    }

    @Test
    fun conversationKeyFromBothUmksAndPasswordProtectedUmk() {
        cm.generateUmk()
        val umkA = cm.getUmkBytes()!!
        // A fixed partner UMK of 32 bytes holding i*7; index 31 gives 217, which toByte wraps to
        // -39.
        val umkB = ByteArray(32) { (it * 7).toByte() }
        cm.registerPartnerUmk("B", umkB)
        val blob = cm.encryptUniversal("B", "Hallo v3")
        assertTrue(blob.startsWith("v3:"))
        val media = cm.encryptBytesWithConversationKey("B", byteArrayOf(1, 2, 3))!!
        // Wraps umkA while it is still the active UMK, so 202 can show which key the password
        // restores.
        val enc = cm.encryptUmkWithPassword("geheim")!!

        // The sides swap: B's UMK is now our own and A's the partner's. Decrypting the blob at 193
        // therefore requires both UMKs to give the same conversation key in either order.
        assertTrue(cm.importUmkFromBase64(b64(umkB)))
        cm.registerPartnerUmk("A", umkA)
        assertEquals("Hallo v3", cm.decryptUniversal("A", blob))
        assertArrayEquals(byteArrayOf(1, 2, 3), cm.decryptBytesWithConversationKey("A", media))
        media[media.size - 1] = (media[media.size - 1] + 1).toByte()
        // A changed byte makes the byte API return null rather than throw.
        assertNull(cm.decryptBytesWithConversationKey("A", media))
        // With no UMK registered for "X", decryptUniversal throws IllegalStateException.
        try { cm.decryptUniversal("X", blob); fail() } catch (_: IllegalStateException) {}

        assertFalse(cm.decryptUmkWithPassword("falsch", enc))
        // A wrong password leaves the active UMK (umkB) as it was.
        assertArrayEquals(umkB, cm.getUmkBytes())
        assertTrue(cm.decryptUmkWithPassword("geheim", enc))
        assertArrayEquals(umkA, cm.getUmkBytes())
    }

    @Test
    fun groupSenderKeyReadableWithTheKeyOnly() {
        val key = cm.generateSenderKey()
        val blob = cm.encryptGroupMessage(key, "An alle")
        // copyOf shows that only the key bytes matter, not the array instance.
        assertEquals("An alle", cm.decryptGroupMessage(key.copyOf(), blob))
        assertNull(cm.decryptGroupMessage(cm.generateSenderKey(), blob))
        val audio = cm.encryptBytesWithSenderKey(key, byteArrayOf(9, 8, 7))
        assertArrayEquals(byteArrayOf(9, 8, 7), cm.decryptBytesWithSenderKey(key, audio))
        // The audio blob is at least 21 bytes; a change at index 20 must be caught, and the call
        // returns null.
        audio[20] = (audio[20] + 1).toByte()
        assertNull(cm.decryptBytesWithSenderKey(key, audio))
    }

    @Test
    fun keyBackupRestoresKeysOnlyWithItsPassword() {
        val pub = cm.ensureKeyPair(context)
        val priv = cm.exportSoftPrivateKey()
        val signingPub = cm.ensureSigningKeyPair()
        // The returned public key is the one active at backup time and must equal pub.
        val (blob, backupPub) = cm.encryptKeyForBackup("pass")!!
        assertEquals(pub, backupPub)

        // A random key replaces the identity so that the restore at 227 has something to undo.
        cm.importSoftPrivateKey(b64(newKeyPair().private.encoded))
        assertNull(cm.decryptAndLoadKeyBackup("falsch", blob))
        assertEquals(pub, cm.decryptAndLoadKeyBackup("pass", blob))
        assertEquals(priv, cm.exportSoftPrivateKey())
        assertEquals(signingPub, cm.getSigningPublicKey())
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(signingPub, 0))))
            update("webkey".toByteArray())
        }
        // Verifying with the platform's SHA256withECDSA against getSigningPublicKey shows that
        // signBytes returns a standard Base64 ECDSA signature and that the signing key survived
        // the restore.
        assertTrue(sig.verify(Base64.decode(cm.signBytes("webkey".toByteArray()), 0)))

    }
}
