/*
 * Renders one lazy-list row by casting the indexed item to a comment and passing it to
 * SparkCommentItem with remembered like, reply and delete callbacks.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.data.network.SparkCommentResponse
import com.pellavio.app.ui.MainViewModel

class SparkCommentsItemContent(
    private val items: List<Any>,
    private val currentUser: UserEntity?,
    private val viewModel: MainViewModel,
    private val spark: CreatorContentResponse,
    private val fontSizeMultiplier: Float,
    private val replyToUser: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This unchecked cast throws ClassCastException if items holds anything other than a
        // SparkCommentResponse at this index.
        val comment = items[index] as SparkCommentResponse
        // Each callback is remembered under the values it captures, so SparkCommentItem receives
        // the same object across recompositions while those keys stay equal.
        SparkCommentItem(
            comment = comment,
            currentUserId = currentUser?.userId ?: "",
            isOwn = comment.userId == currentUser?.userId,
            onLike = remember(viewModel, comment) { LikeCommentAction(viewModel, comment) },
            onReply = remember(comment) { ReplyToUserAction(comment, replyToUser) },
            onDelete = remember(viewModel, spark, comment) { DeleteCommentAction(viewModel, spark, comment) },
            fontSizeMultiplier = fontSizeMultiplier
        )
    }
}
