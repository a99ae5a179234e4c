/*
 * Renders the most recent live chat messages as a column of rounded pills, each with a bold yellow
 * user name beside white message text. The list state, message list and background alpha come from
 * the caller and are only read here, so scroll position and translucency are controlled outside
 * this class.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.network.LiveChatMessage

private class ChatListContent(
    private val chatListState: LazyListState,
    private val filteredMessages: List<LiveChatMessage>,
    private val chatAlpha: MutableFloatState
) {
    @Composable
    operator fun invoke(self: AnimatedVisibilityScope) {
        LazyColumn(
            state = chatListState,
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            contentPadding = PaddingValues(vertical = 4.dp)
        ) {
            // Only the last 30 messages are shown in their original order, so with 45 messages
            // items 15 through 44 render; with fewer than 30 every message shows, and an empty
            // list renders no rows.
            val showItems = filteredMessages.takeLast(30)
            items(
                count = showItems.size
            ) { index ->
                val msg = showItems[index]
                // The alpha is read from the shared float state as each row composes, so changing
                // it elsewhere redraws the pills with the new translucency; clip comes before
                // background so the fill follows the rounded corners.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.Black.copy(alpha = chatAlpha.floatValue))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = msg.userName,
                        color = Color(0xFFFDD835),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // Weight gives the message the width left after the name and spacer, wrapping
                    // to at most two lines before an ellipsis, while the name stays on one line.
                    Text(
                        text = msg.text,
                        color = Color.White,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
