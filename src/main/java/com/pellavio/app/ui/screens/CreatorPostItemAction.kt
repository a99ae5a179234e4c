/*
 * Click action for one creator post that opens the post's content by its id and then runs
 * onDismiss.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse

internal class CreatorPostItemAction(
    private val onNavigateToContent: (String) -> Unit,
    private val post: CreatorContentResponse,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onNavigateToContent(post.id)
        onDismiss()
    }
}
