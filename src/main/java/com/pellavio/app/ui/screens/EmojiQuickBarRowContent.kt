/*
 * Lays out the reaction row: a weighted, horizontally scrolling strip of emojis ranked by
 * EmojiUsageTracker from MOST_USED_EMOJIS, followed by a fixed button for the full picker. Tapping
 * an emoji records its use, sends it through onReaction and then calls onHideEmojiPicker, in that
 * order.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Reaction row of the emoji quick bar: scrollable most-used emoji buttons, then a button that opens the full emoji picker. */
internal class EmojiQuickBarRowContent(
    private val onShowFullEmojiPicker: () -> Unit,
    private val onReaction: (String) -> Unit,
    private val onHideEmojiPicker: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            val f: Float =1f
            // The weight gives the strip all the width the 44 dp picker button leaves free.
            // Fifteen buttons need 15 × 44 + 14 × 2 = 688 dp, so the strip scrolls. The end
            // padding is 0.
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier
                .weight(f)
                .horizontalScroll(rememberScrollState())
                .padding(6.dp, 6.dp, 0.dp, 6.dp)) {
                val sendReaction =onReaction
                val hideEmojiPicker =onHideEmojiPicker
                val context = LocalContext.current
                // Ranking is computed once per composition and kept afterwards
                val ranked = remember { EmojiUsageTracker.getRankedEmojis(context, MOST_USED_EMOJIS) }
                // At most 15 emojis are shown, and a shorter ranking shows fewer buttons.
                for (emoji in ranked.take(15)) {
                    val onClick0 = remember(context, emoji, sendReaction, hideEmojiPicker) {
                    {
                            // Usage is recorded first, so a later composition ranks this pick
                            // higher. The order shown now stays the same because ranked is
                            // remembered.
                            EmojiUsageTracker.recordUsage(context, emoji)
                            sendReaction(emoji)
                            hideEmojiPicker()
                            Unit
                    } }
                    TextButton(onClick = onClick0, contentPadding = PaddingValues(4.dp), modifier = Modifier.size(44.dp), content = { EmojiButtonContent(emoji) },)
                }
            }
            // This button only opens the full picker: it records no usage and does not hide the
            // bar.
            TextButton(onClick = onShowFullEmojiPicker, contentPadding = PaddingValues(4.dp), modifier = Modifier.size(44.dp), content = { EmojiPickerButtonContent() },)
        }
    }
}
