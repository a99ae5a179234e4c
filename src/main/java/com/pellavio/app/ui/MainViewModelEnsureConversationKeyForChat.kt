package com.pellavio.app.ui

// ══════════════════════════════════════════════════════════════════
// Conversation Key (UMK) für einen Chat sicherstellen (DM)
// ══════════════════════════════════════════════════════════════════

internal suspend fun MainViewModel.ensureConversationKeyForChat(contactId: String) {
    // Best effort: failed calls, an empty body and exceptions all return without starting an
    // exchange.
    try {
        val umkResp = apiService.getPartnerUmk(contactId)
        if (umkResp.isSuccessful) {
            val umkData = umkResp.body()

            if (umkData != null && umkData.hasUmk) {
                // Partner hat UMK auf Server → UMK-Austausch starten
                initiateUmkExchange(contactId)
            }
        }
    } catch (_: Exception) {}
}
