/*
 * Holds the screen context, post fields, current sound details and navigation controller, so a
 * music picker can later report its choice with a two-argument call.
 */
package com.pellavio.app

import androidx.navigation.NavHostController
import com.pellavio.app.data.network.MusicResponse

class MusicResultCallback(
    private val onResult: (Any) -> Unit,
    private val activity: MainActivity,
    private val list: List<*>,
    private val title: String,
    private val description: String,
    private val category: String,
    private val soundId: String,
    private val musicTitle: String,
    private val musicArtist: String,
    private val musicCoverUrl: String,
    private val navController: NavHostController
) {
    /**
     * Each call passes every stored value, plus the chosen music and the optional snip URL, to
     * handleMusicResult and returns whatever that returns.
     */
    operator fun invoke(
        selectedMusic: MusicResponse,
        snipUrl: String?
    ) = handleMusicResult(
        onResult = onResult,
        activity = activity,
        list = list,
        title = title,
        description = description,
        category = category,
        soundId = soundId,
        musicTitle = musicTitle,
        musicArtist = musicArtist,
        musicCoverUrl = musicCoverUrl,
        navController = navController,
        selectedMusic = selectedMusic,
        snipUrl = snipUrl
    )
}
