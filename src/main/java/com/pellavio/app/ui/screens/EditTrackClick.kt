/*
 * A click handler object that passes this track's id to the add/edit navigation callback.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.LetheMusicTrack

@Suppress("ktlint:standard:property-naming")
private class EditTrackClick(
    private val onNavigateToAddEdit: (String) -> Unit,
    private val track: LetheMusicTrack,
) : () -> Unit {
    override fun invoke() = onNavigateToAddEdit(track.id)
}
