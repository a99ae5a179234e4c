/*
 * A click handler object that marks this track as pending deletion by storing it in trackToDelete;
 * DeleteTrackConfirmButton later sets that state back to null.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.LetheMusicTrack

@Suppress("ktlint:standard:property-naming")
private class SelectTrackForDelete(
    private val track: LetheMusicTrack,
    private val trackToDelete: MutableState<LetheMusicTrack?>,
) : () -> Unit {
    override fun invoke() {
        trackToDelete.value = track
    }
}
