/*
 * Generates and saves the May card, then passes its uri to shareMayGreetingCard on the main
 * dispatcher.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateAndShareMayGreetingCard(
    context: Context,
    username: String,
    onShareCard: (Uri) -> Unit,
    isSharingCard: MutableState<Boolean>
) {
    // Runs on whatever dispatcher the caller uses, since nothing switches context before this
    // call.
    val uri = generateAndSaveMayCard(context, username)
    // State update and sharing happen on the main thread
    withContext(Dispatchers.Main) {
        shareMayGreetingCard(uri, onShareCard, isSharingCard)
    }
}
