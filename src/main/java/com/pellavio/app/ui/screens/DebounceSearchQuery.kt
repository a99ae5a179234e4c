/*
 * Waits 250 ms, then copies the current search text into the debounced state, reading it only
 * after the wait.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Moved out of ChatScreen */
internal suspend fun debounceSearchQuery(searchQuery: MutableState<String>, debouncedSearchQuery: MutableState<String>) {
        delay(250)
        debouncedSearchQuery.value = searchQuery.value
    }
