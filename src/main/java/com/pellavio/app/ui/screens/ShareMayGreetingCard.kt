/*
 * Clears the sharing flag first, then forwards a non-null uri to onShareCard; a null uri only
 * clears the flag.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun shareMayGreetingCard(
    uri: Uri?,
    onShareCard: (Uri) -> Unit,
    isSharingCard: MutableState<Boolean>
) {
    isSharingCard.value = false
    if (uri != null) {
        onShareCard(uri)
    }
}
