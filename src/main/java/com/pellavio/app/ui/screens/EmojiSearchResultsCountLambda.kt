/*
 * Renders a small label at half opacity as the header of a lazy list, showing how many emoji
 * search results there are.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyItemScope

/** Kopfzeile der Emoji-Suchergebnisse in [EmojiPanel] mit der Anzahl der Treffer. */
internal class EmojiSearchResultsCountLambda(
  private val emojiSearchResults: List<String>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    Text(
      text = "Ergebnisse (${emojiSearchResults.size})",
      modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
      color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
      fontSize = 11.sp,
    )
  }
}
