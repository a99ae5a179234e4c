package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.NearbyProfileResponse

/**
 * Restore click for a hidden profile: with at least 5 coins the profile is marked as pending,
 * otherwise it is handed to [onRestore] right away.
 */
internal class HiddenProfileRestoreClick(
    private val currentStyxCoins: Int,
    private val profile: NearbyProfileResponse,
    private val onRestore: (String) -> Unit,
    private val pendingRestoreUserId: MutableState<String?>
) : Function0<Unit> {
    /**
     * Exactly 5 coins already counts: the id is only stored as pending. With 4 or fewer, onRestore
     * runs at once and the pending state is left as it is.
     */
    override fun invoke() {
        if (currentStyxCoins >= 5) {
            pendingRestoreUserId.value = profile.userId
        } else {
            onRestore(profile.userId)
        }
    }
}
