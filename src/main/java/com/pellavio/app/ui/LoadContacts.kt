/*
 * Syncs the contact list from the server into the local database and derives per-contact secrets.
 * A successful response first updates the per-partner P2P-disabled map. Each contact is then
 * overwritten locally and its secrets are derived on the IO dispatcher. Launcher shortcuts are
 * refreshed only after every contact has been handled. An exception ends the loop, is logged and
 * skips the shortcut refresh, but contacts written before it stay stored.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.ContactEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Kontakte vom Server laden und lokal cachen */
suspend fun MainViewModel.loadContacts() {
    try {
        val response = apiService.getContacts()
        if (response.isSuccessful) {
            val serverList = response.body() ?: emptyList()

            // P2P-Deaktivierung je Partner aktualisieren
            _p2pPartnerDisabled.value = serverList.fold(_p2pPartnerDisabled.value) { acc, it ->
                if (it.partnerP2pEnabled) acc - it.partnerId else acc + (it.partnerId to true)
            }

            // Contacts are handled one after another. The existing row is read first so the local
            // customAlias and the image check and update times survive the overwrite. Contacts
            // missing from the server list are not deleted here.
            serverList.forEach { serverItem ->
                val existingLocal = contactDao.getContactById(serverItem.partnerId)
                
                // Every server contact is stored with status "accepted". When no local row exists,
                // both image timestamps start at 0L.
                val contactEntity = ContactEntity(
                    userId = serverItem.partnerId,
                    fakeNumber = serverItem.partnerFakeNumber,
                    username = serverItem.partnerName,
                    publicKey = serverItem.partnerPublicKey,
                    profileImageUrl = serverItem.partnerImage?.toAbsoluteUrl(),
                    status = "accepted",
                    isBot = serverItem.partnerIsBot,
                    customAlias = existingLocal?.customAlias,
                    isAnonymous = serverItem.isAnonymous,
                    instagramLink = serverItem.partnerInstagram,
                    tiktokLink = serverItem.partnerTiktok,
                    youtubeLink = serverItem.partnerYoutube,
                    userInfo = serverItem.partnerInfo,
                    letheId = serverItem.partnerLetheId,
                    isVerified = serverItem.partnerIsVerified,
                    isBannedByPartner = serverItem.blockedByPartner,
                    imageCheckedAt = existingLocal?.imageCheckedAt ?: 0L,
                    imageUpdatedAt = existingLocal?.imageUpdatedAt ?: 0L
                )
                contactDao.insertContact(contactEntity)

                // ── Secrets freischalten (auf IO-Thread) ─────────────
                withContext(Dispatchers.IO) {
                    // App-Secret neu ableiten, wenn ein vollständiger Key vorliegt
                    if (serverItem.partnerPublicKey.length > 100) {
                        // This runs only for keys longer than 100 characters. Shorter keys skip
                        // re-derivation, and nothing else changes here.
                        CryptoManager.forceRederiveSharedSecret(
                            contactId  = serverItem.partnerId,
                            partnerPub = serverItem.partnerPublicKey
                        )
                    }

                    // Web-Secret ableiten, wenn Key vorhanden
                    val webKey = serverItem.partnerWebPublicKey
                    // The null or blank check comes before the length test. A web key of 80
                    // characters or fewer derives nothing.
                    if (!webKey.isNullOrBlank() && webKey.length > 80) {
                        CryptoManager.deriveWebSharedSecret(
                            contactId        = serverItem.partnerId,
                            partnerWebPubKey = webKey
                        )
                    }
                }
            }
            // The logged count is the size of the server list, not the number of secrets derived.
            Timber.tag("Contacts").d("${serverList.size} Kontakte vom Server geladen.")
            // Names and images of the launcher shortcuts follow the loaded contacts.
            refreshShortcuts()
        }
    } catch (e: Exception) {
        Timber.tag("Contacts").e(e, "Fehler beim Laden der Kontakte")
    }
}
