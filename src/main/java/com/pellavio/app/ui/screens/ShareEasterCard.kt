package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareEasterCard(
    context: Context,
    username: String,
    onShareCard: (Uri) -> Unit,
    isSharingCard: MutableState<Boolean>,
) {
    // Generate the card, then switch to the main thread to update UI state
    // and hand the result to the share callback.
    val uri = generateAndSaveEasterCard(context, username)
    withContext(Dispatchers.Main) {
        // Reset even when generation returns null so the spinner stops; the callback runs only for
        // a non-null uri.
        isSharingCard.value = false
        if (uri != null) onShareCard(uri)
    }
}
