package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableIntState

/** Effekt in [EmojiPanel]: meldet die GIF-Suchtastatur als inaktiv, sobald nicht Tab 1 gewählt ist. */
internal suspend fun emojiPanelGifKeyboardEffect(
  onGifSearchKeyboardActive: ((Boolean) -> Unit)?,
  selectedTab: MutableIntState,
) {
  // Tab 1 is the GIF tab. While it is selected nothing is reported; any other tab reports
  // inactive.
  if (selectedTab.intValue != 1) onGifSearchKeyboardActive?.invoke(false)
}
