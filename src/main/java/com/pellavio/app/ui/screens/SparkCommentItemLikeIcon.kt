/*
 * Draws an 18 dp heart icon for one comment. Its shape and tint follow isLikedByMe: filled and red
 * when liked, outlined and gray otherwise.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.data.network.SparkCommentResponse

internal class SparkCommentItemLikeIcon(private val comment: SparkCommentResponse) {
    @Composable
    operator fun invoke() {
        // The content description is the same like label in both states, so only the icon's shape
        // and tint tell liked from not liked.
        Icon(
            imageVector = if (comment.isLikedByMe) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = stringResource(R.string.sparks_feed_action_like),
            modifier = Modifier.size(18.dp),
            tint = if (comment.isLikedByMe) Color(0xFFE53935) else Color.Gray
        )
    }
}
