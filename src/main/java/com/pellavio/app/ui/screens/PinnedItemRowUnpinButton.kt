/*
 * Renders a push-pin icon button that calls the supplied onUnpin callback on each tap; the icon's
 * content description comes from the localized unpin string resource.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
internal fun PinnedItemRowUnpinButton(onUnpin: () -> Unit) {
    IconButton(onClick = onUnpin) {
        Icon(Icons.Default.PushPin, stringResource(R.string.chat_pinned_items_unpin))
    }
}
