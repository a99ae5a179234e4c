/*
 * Draws one lazy-list item as a row of 40 dp emoji buttons spaced 2 dp apart. The item at that
 * index must be a list of strings, and each string is shown on a button and handed to
 * trackAndClick when tapped.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class EmojiItemContent4(
    private val items: List<Any?>,
    private val trackAndClick: (String) -> Unit,
) {
    // Each list item is one row of emoji buttons
    private val rowContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        @Suppress("UNCHECKED_CAST")
        val emojis = (items[index] as List<*>) as List<String>
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            for (emoji in emojis) {
                // Keying remember on both the callback and the emoji reuses the click lambda
                // across recompositions until one of them changes.
                TextButton(
                    onClick = remember(trackAndClick, emoji) { { trackAndClick(emoji) } },
                    modifier = Modifier.size(40.dp),
                    contentPadding = PaddingValues(4.dp),
                ) {
                    Text(emoji)
                }
            }
        }
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The scope is passed as the receiver of the row lambda.
        rowContent(scope, index)
    }
}
