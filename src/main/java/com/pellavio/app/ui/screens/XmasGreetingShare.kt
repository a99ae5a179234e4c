package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Setzt den Teilen-Status zurück und ruft [onShareCard] mit der
 * erzeugten Karte auf, falls eine vorhanden ist.
 */
suspend fun xmasGreetingShare(
    uri: Uri?,
    onShareCard: (Uri) -> Unit,
    isSharingCard: MutableState<Boolean>,
) {
    // Cleared before the null check, so a missing card still re-enables sharing.
    isSharingCard.value = false
    if (uri != null) onShareCard(uri)
}
