/*
 * Draws three tabs, plus a fourth only when showLumisTab is true. Each tab counts as selected when
 * the shared selectedTab index equals its position, and a click writes that position back, so
 * these clicks only ever store 0–2, or 0–3 with the fourth tab.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/** Tab-Leiste in [EmojiPanel]; der vierte Tab erscheint nur bei [showLumisTab]. */
internal class EmojiPanelTabsLambda(
  private val showLumisTab: Boolean,
  private val selectedTab: MutableIntState,
) {
  @Composable
  operator fun invoke() {
    // Reading intValue in each tab makes this row recompose whenever the index changes.
    Tab(selected = selectedTab.intValue == 0, onClick = { selectedTab.intValue = 0 }, text = { emojiTabText1() })
    Tab(selected = selectedTab.intValue == 1, onClick = { selectedTab.intValue = 1 }, text = { emojiTabText2() })
    Tab(selected = selectedTab.intValue == 2, onClick = { selectedTab.intValue = 2 }, text = { emojiTabText3() })
    if (showLumisTab) {
      Tab(selected = selectedTab.intValue == 3, onClick = { selectedTab.intValue = 3 }, text = { emojiTabText4() })
    }
  }
}
