package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareGreetingCard(
    context: Context,
    username: String,
    onShareCard: (Uri) -> Unit,
    isSharingCard: MutableState<Boolean>
) {
    val cardUri = generateAndSaveXmasCard(context, username)
    withContext(Dispatchers.Main) {
        // Back on the main thread: hand the saved card over and end the sharing state
        isSharingCard.value = false
        // When no URI comes back, the flag is still cleared but onShareCard is not called.
        cardUri?.let(onShareCard)
    }
}
