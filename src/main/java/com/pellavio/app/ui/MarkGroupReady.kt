/*
 * Prepares a group for end-to-end encryption. It derives a shared secret with each other listed
 * member that has a usable public key and no existing secret, then generates and distributes the
 * group sender key. Finally it reports the group as ready to the server, where HTTP failures and
 * exceptions are only logged.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager

import timber.log.Timber

internal class MarkGroupReady(
    private val viewModel: MainViewModel,
    private val members: List<Map<*, *>>,
    private val groupId: String,
) {
    suspend fun run() {
        // Without a current user, nothing is derived or sent.
        val myId = viewModel._currentUser.value?.userId ?: return
        for (m in members) {
            // Entries without a string user_id are skipped.
            val uid = m["user_id"] as? String ?: continue
            val pk  = m["public_key"] as? String
            // Skips the user's own entry, missing keys and keys of at most 100 characters.
            if (pk != null && uid != myId && pk.length > 100) {
                if (!CryptoManager.hasSharedSecret(uid)) {
                    CryptoManager.deriveSharedSecret(uid, pk)
                    Timber.tag("LETHE_E2EE").d("Shared Secret abgeleitet für $uid")
                }
            }
        }
        // Gruppen-Absender-Schlüssel generieren und verteilen, danach Gruppe als bereit melden.
        viewModel.generateAndDistributeGroupSenderKey(groupId)
        try {
            val resp = viewModel.apiService.markGroupReady(groupId)
            if (resp.isSuccessful) Timber.tag("LETHE_E2EE").d("markGroupReady OK für $groupId")
            else Timber.tag("LETHE_E2EE").w("markGroupReady HTTP ${resp.code()} für $groupId")
        } catch (e: Exception) {
            Timber.tag("LETHE_E2EE").e("markGroupReady Exception: ${e.message}")
        }
    }
}
