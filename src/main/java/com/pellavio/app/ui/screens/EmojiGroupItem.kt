/*
 * Renders one row of emoji buttons inside a lazy list item. It takes the row's strings from items
 * at the given index and sends each tap to trackAndClick with that emoji.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 把 items[index] 这一行拆成表情按钮（供 LazyListScope.items 的 item scope 使用）
 */
@Composable
internal fun LazyItemScope.EmojiGroupItem(
    index: Int,
    items: List<List<String>>,
    trackAndClick: (String) -> Unit
) {
    // An index outside items throws, so the caller must pass an index that is valid for this same
    // list.
    val group = items[index]
    // Buttons sit 2.dp apart, and an empty group yields an empty row.
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        group.forEach { emoji ->
            TextButton(
                onClick = { trackAndClick(emoji) },
                modifier = Modifier.size(40.dp),
                contentPadding = PaddingValues(4.dp)
            ) {
                EmojiButtonContent(emoji)
            }
        }
    }
}
