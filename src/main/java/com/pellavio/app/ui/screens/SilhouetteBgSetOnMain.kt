/*
 * Sets the silhouette-background flag to true on the main dispatcher, so background coroutines can
 * update this Compose state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setSilhouetteBgOnMain(silhouetteBgSet: MutableState<Boolean>) {
    withContext(Dispatchers.Main) { silhouetteBgSet.value = true }
}
