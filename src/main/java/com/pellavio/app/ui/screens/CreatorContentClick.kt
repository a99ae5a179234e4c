package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse

/** A tap on a content row: opens the content, then closes the list (see [CreatorPostItemAction]). */
internal fun CreatorContentClick(
    onNavigateToContent: (CreatorContentResponse) -> Unit,
    content: CreatorContentResponse,
    onDismiss: () -> Unit,
): () -> Unit = CreatorPostItemAction({ onNavigateToContent(content) }, content, onDismiss)
