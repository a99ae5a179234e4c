/*
 * Redeems a stored pending invite token through the API and removes it from preferences only after
 * a successful response, so it stays for a later retry.
 */
package com.pellavio.app.ui

import android.content.SharedPreferences
import timber.log.Timber

internal suspend fun MainViewModel.redeemPendingInvite(token: String, prefs: SharedPreferences) {
    try {
        val resp = apiService.redeemInvite(token = token)
        if (resp.isSuccessful) {
            // apply() writes asynchronously, so the removal is not awaited here.
            prefs.edit().remove("pending_invite_token").apply()
            Timber.tag("LETHE_INVITE").i("Pending invite redeemed")
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_INVITE").e(e, "Redeem failed")
        // Token is kept
    }
}
