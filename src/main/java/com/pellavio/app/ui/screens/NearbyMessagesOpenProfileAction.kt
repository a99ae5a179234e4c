/*
 * Click action that opens a profile by passing the match's partnerId, not its id, to
 * onOpenProfile.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.NearbyMatch

internal class NearbyMessagesOpenProfileAction(
    private val onOpenProfile: (String) -> Unit,
    private val match: NearbyMatch,
) : () -> Unit {
    override fun invoke() {
        onOpenProfile(match.partnerId)
    }
}
