/*
 * Reports whether a media URL counts as loaded: true if it is in any of the three sets (loading,
 * loaded or forced), otherwise false.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class IsMediaLoadedPredicate(
    private val activeLoadingMediaUrls: State<Set<String>>,
    private val loadedMediaUrls: MutableState<Set<String>>,
    private val forcedMediaUrls: MutableState<Set<String>>
) : (String) -> Boolean {
    override fun invoke(url: String): Boolean {
        return activeLoadingMediaUrls.value.contains(url) ||
            loadedMediaUrls.value.contains(url) ||
            forcedMediaUrls.value.contains(url)
    }
}
