/*
 * Builds the text of a music ticker banner for the chosen sound and shows the banner only when
 * some sound is set. Sources are checked in a fixed order: local file, then the Audius track, then
 * the Lethe track, then a preselected sound, so the first one present wins.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.network.AudiusTrack
import com.pellavio.app.data.network.LetheMusicTrack

internal class SparkMusicTickerContent(
    private val preSelectedSoundOriginId: String?,
    private val preSelectedMusicTitle: String?,
    private val preSelectedMusicArtist: String?,
    private val localMusicUri: State<String?>,
    private val localMusicName: State<String?>,
    private val selectedTrack: State<AudiusTrack?>,
    private val selectedLetheTrack: State<LetheMusicTrack?>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // A local file with no name falls back to "Lokale Datei", and a preselected sound with no
        // title falls back to "Sound"; its artist follows a middle dot only when not blank, so
        // title X with a blank artist gives "♪ X".
        val tickerText = when {
            localMusicUri.value != null -> "♪ ${localMusicName.value ?: "Lokale Datei"}"
            selectedTrack.value != null -> "${selectedTrack.value!!.title} · ${selectedTrack.value!!.artistName}"
            selectedLetheTrack.value != null -> "${selectedLetheTrack.value!!.title} · ${selectedLetheTrack.value!!.artist}"
            preSelectedSoundOriginId != null -> "♪ ${preSelectedMusicTitle ?: "Sound"}${if (!preSelectedMusicArtist.isNullOrBlank()) " · $preSelectedMusicArtist" else ""}"
            else -> null
        }
        // With no source set, nothing is emitted and the banner takes no space.
        if (tickerText != null) {
            MusicTickerBanner(
                text = tickerText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 48.dp)
            )
        }
    }
}
