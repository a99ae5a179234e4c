package com.pellavio.app.ui.screens

/** Klick auf ein Emoji in den Suchergebnissen von [EmojiPanel]. */
internal class EmojiClickLambda(
  private val trackAndClick: (String) -> Unit,
  private val emoji: String,
) : () -> Unit {
  override fun invoke() {
    // Each instance holds one emoji and passes exactly that one on.
    trackAndClick(emoji)
  }
}
