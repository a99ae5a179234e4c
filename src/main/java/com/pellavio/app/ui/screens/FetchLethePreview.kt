/*
 * Loads a public content preview through the view model and stores the result in Compose state
 * owned by the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.PublicContentPreview
import com.pellavio.app.ui.MainViewModel

internal suspend fun fetchLethePreview(
    viewModel: MainViewModel?,
    contentId: String,
    lethePreview: MutableState<PublicContentPreview?>
) {
    // With a null view model or a blank id nothing is fetched, and the state keeps its previous
    // value instead of being cleared.
    if (viewModel != null && contentId.isNotBlank()) {
        val result = viewModel.fetchPublicContentPreview(contentId)
        lethePreview.value = result
    }
}
