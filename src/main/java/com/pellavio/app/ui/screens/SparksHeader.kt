/*
 * Renders a divider and a bold heading that shows how many sparks the creator has, padded for a
 * list header.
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
internal fun LazyItemScope.SparksHeader(creatorSparks: List<CreatorContentResponse>) {
    HorizontalDivider()
    // The count comes from the list size, so an empty list shows zero rather than hiding the
    // header.
    Text(
        text = "Sparks (${creatorSparks.size})",
        fontWeight = FontWeight.Bold, fontSize = 14.sp,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
    )
}
