package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse

/** A tap on a content row: opens the content, then closes the list. */
internal class CreatorContentClick(
    private val onNavigateToContent: (CreatorContentResponse) -> Unit,
    private val content: CreatorContentResponse,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigateToContent(content)
        onDismiss()
    }
}
