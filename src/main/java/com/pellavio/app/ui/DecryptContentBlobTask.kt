/*
 * Decrypts the content blob of a WebSocket message by one of three paths: an own v3 message, an
 * own message that carries a self copy and a sender web key, or a general path that first
 * refreshes key material from the payload and the stored contact. Each path returns a string
 * instead of throwing. On failure it returns the raw blob, the self copy or a fixed placeholder.
 * Contact lookups go through viewModel.contactDao inside this suspend call.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager

import timber.log.Timber

/** WebSocket-Nachricht: contentBlob entschlüsseln (Self-v3 / Web+self / WS-E2E + Re-Derive). */
internal class DecryptContentBlobTask(
    private val isMyOwnMessage: Boolean,
    private val rawContentBlob: String,
    private val senderId: String,
    private val senderWebPub: String?,
    private val selfContentBlobRaw: String?,
    private val payload: Map<*, *>,
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): String {
        // This check runs before the self-copy branch, so an own v3 blob never uses
        // selfContentBlobRaw.
        if (isMyOwnMessage && rawContentBlob.startsWith("v3:")) {
            // If decryption fails, the still-encrypted blob is returned unchanged.
            return try { CryptoManager.decryptUniversal(senderId, rawContentBlob) } catch (_: Exception) { rawContentBlob }
        }

        // Both values must be non-blank; otherwise an own message falls through to the general
        // path.
        if (isMyOwnMessage && !senderWebPub.isNullOrBlank() && !selfContentBlobRaw.isNullOrBlank()) {
            // Here the web secret is derived without forcing, before the self copy is decrypted
            // with it.
            CryptoManager.deriveWebSharedSecret(senderId, senderWebPub)
            return try {
                CryptoManager.decryptBestEffort(senderId, selfContentBlobRaw)
            } catch (e: Exception) {
                Timber.tag("LETHE_E2EE").w("Self-Web-Msg Entschlüsselung fehlgeschlagen: ${e.message}")
                selfContentBlobRaw
            }
        }

        // Every message that reaches this point force-rederives its web secret when sender_web_pub
        // is present.
        if (!senderWebPub.isNullOrBlank()) {
            CryptoManager.forceRederiveWebSharedSecret(senderId, senderWebPub)
            Timber.tag("LETHE_E2EE").i("Web-Secret für $senderId aus sender_web_pub force-rederived.")
        }
        val partnerPubKeyFromPayload = payload["partner_public_key"] as? String
        when {
            // Only payload keys longer than 100 characters count; a 100-character key goes to the
            // hasSharedSecret branch instead.
            !partnerPubKeyFromPayload.isNullOrBlank() && partnerPubKeyFromPayload.length > 100 -> {
                CryptoManager.forceRederiveSharedSecret(senderId, partnerPubKeyFromPayload)
                val existingContact = viewModel.contactDao.getContactById(senderId)
                // The contact is written only when its stored key differs from the payload key.
                if (existingContact != null && existingContact.publicKey != partnerPubKeyFromPayload) {
                    viewModel.contactDao.updateContact(existingContact.copy(publicKey = partnerPubKeyFromPayload))
                }
            }
            !CryptoManager.hasSharedSecret(senderId) -> {
                val contact = viewModel.contactDao.getContactById(senderId)
                if (contact != null && contact.publicKey.length > 100) CryptoManager.deriveSharedSecret(senderId, contact.publicKey)
            }
        }
        val partnerWebPubFromPayload = payload["partner_web_public_key"] as? String
        // The web key threshold is 80 characters, lower than the 100 used for the partner key.
        if (!partnerWebPubFromPayload.isNullOrBlank() && partnerWebPubFromPayload.length > 80) {
            CryptoManager.forceRederiveWebSharedSecret(senderId, partnerWebPubFromPayload)
        }
        return try {
            // For a v3 blob with no conversation key, a resync is attempted before decrypting.
            if (rawContentBlob.startsWith("v3:") && !CryptoManager.hasConversationKey(senderId)) viewModel.tryAutoKeyResyncIfMissing(senderId)
            CryptoManager.decryptUniversal(senderId, rawContentBlob)
        } catch (e: Exception) {
            Timber.tag("LETHE_E2EE").w("WS-Entschlüsselung fehlgeschlagen: ${e.message}")
            "🔐 [Nachricht konnte nicht entschlüsselt werden]"
        }
    }
}
