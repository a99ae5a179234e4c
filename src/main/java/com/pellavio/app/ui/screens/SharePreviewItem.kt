/*
 * Draws the shared item's preview card followed by a thin divider in the outline-variant colour,
 * as one item of a lazy list.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.pellavio.app.ui.LinkPreviewData
import com.pellavio.app.ui.PendingShare

internal class SharePreviewItem(
    private val share: PendingShare,
    private val linkPreview: State<LinkPreviewData?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // linkPreview.value is read during composition, so a change in that state recomposes this
        // item; a null preview is passed to the card as is.
        SharePreviewCard(share, linkPreview.value)
        HorizontalDivider(
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}
