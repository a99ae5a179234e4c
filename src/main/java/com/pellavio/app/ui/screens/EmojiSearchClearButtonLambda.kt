/*
 * Shows an 18 dp icon button that clears the search by writing an empty string into the shared
 * emojiSearchQuery state, so anything reading that state sees the cleared query on its next
 * recomposition.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Schaltfläche in [EmojiPanel], die die Emoji-Suche leert. */
internal class EmojiSearchClearButtonLambda(
  private val emojiSearchQuery: MutableState<String>,
) {
  @Composable
  operator fun invoke() {
    IconButton(onClick = { emojiSearchQuery.value = "" }, modifier = Modifier.size(18.dp)) {
      emojiSearchIcon()
    }
  }
}
