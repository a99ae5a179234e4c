/*
 * Lazy-list item that draws a divider above a bold heading giving the number of creator posts
 * passed in.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.network.CreatorContentResponse

@Composable
internal fun LazyItemScope.CreatorPostsCountItem(
    creatorPosts: List<CreatorContentResponse>
) {
    HorizontalDivider()
    // The count is the list's size at each recomposition, so an empty list shows "Beiträge (0)"
    // and three posts show "Beiträge (3)".
    Text(
        "Beiträge (" + creatorPosts.size + ")",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
