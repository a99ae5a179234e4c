/*
 * Renders SparkSearchOverlay from the current search results and hands it a dismiss callback that
 * sets the shared showSearchOverlay flag to false. SparksFeedTopBar sets that same flag to true.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.pellavio.app.data.network.VipSearchResponse
import com.pellavio.app.ui.MainViewModel

internal class SparksFeedSearchOverlay(
    private val viewModel: MainViewModel,
    private val onNavigateToContent: (contentId: String) -> Unit,
    private val searchResults: State<VipSearchResponse?>,
    private val showSearchOverlay: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        val results = searchResults.value
        // Built once, with no remember keys. It captures the MutableState object rather than its
        // value, so each call writes to the live flag.
        val onDismiss = remember {
            fun() {
                showSearchOverlay.value = false
            }
        }
        SparkSearchOverlay(results, viewModel, onNavigateToContent, onDismiss)
    }
}
