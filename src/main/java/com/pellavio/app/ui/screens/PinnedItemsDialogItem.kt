/*
 * Draws one pinned message row and an indented divider, binding the caller's per-message callbacks
 * to the message at index i and routing fullscreen image or video taps into caller-owned state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

@Composable
internal fun PinnedItemsDialogItem(
    items: List<MessageEntity>,
    i: Int,
    model: MainViewModel,
    onJump: (MessageEntity) -> Unit,
    onUnpin: (MessageEntity) -> Unit,
    fullscreenImageUrlDelegate: MutableState<String?>,
    fullscreenVideoUrlDelegate: MutableState<String?>,
) {
    // i must lie within items' bounds, or this lookup throws.
    val m = items[i]
    // Keyed on callback and message, so each lambda keeps its identity across recompositions and
    // is rebuilt only when either changes.
    val jumpTap = remember(onJump, m) { { onJump(m) } }
    val unpin = remember(onUnpin, m) { { onUnpin(m) } }
    // Unkeyed, so it is created once; each call stores the tapped URL into the supplied state.
    val onImgZoom = remember { { url: String -> fullscreenImageUrlDelegate.value = url } }
    val onVidFs = remember { { url: String -> fullscreenVideoUrlDelegate.value = url } }
    PinnedItemRow(
        message = m,
        model = model,
        onTapJump = jumpTap,
        onUnpin = unpin,
        onOpenImageFullscreen = onImgZoom,
        onOpenVideoFullscreen = onVidFs,
    )
    // Starts 80dp in from the leading edge instead of spanning the full width.
    HorizontalDivider(modifier = Modifier.padding(start = 80.dp))
}
