/*
 * Forgets a saved account: the active profile goes through logout, and any other loses its token
 * and entry before the list reloads.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.ProfileManager

internal suspend fun MainViewModel.removeSavedAccountRequest(profileKey: String) {
    if (profileKey == ProfileManager.getActiveProfile(context)) { logout(); return }
    tokenManager.clearProfileToken(profileKey)
    ProfileManager.removeSavedAccount(context, profileKey)
    loadSavedAccounts()
}
