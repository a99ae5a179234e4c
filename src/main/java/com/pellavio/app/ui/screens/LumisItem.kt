/*
 * Draws one lazy list row from a list of (type, icon, name) triples. The caller builds it once
 * with the data and click callback, then invokes it with an item scope and an index. Tapping the
 * row passes that entry's type to onLumisClick.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * EmojiPanel 中 Lumis 列表的单项：图标、名称，下方一条分隔线
 */
internal class LumisItem(
    private val items: List<Triple<LumisType, String, String>>,
    private val onLumisClick: (LumisType) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Destructures the triple in the order type, icon, name, and an index outside items
        // throws.
        val (type, icon, name) = items[index]
        // Because clickable comes before padding, the padded area is also part of the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onLumisClick(type) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(icon, fontSize = 28.sp, modifier = Modifier.padding(end = 16.dp))
            Text(name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
        }
        // The divider uses the theme's outlineVariant at 30% opacity and is emitted after the Row,
        // so it sits below the row rather than inside it.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
    }
}
