/*
 * Builds one row of the lazily listed spark comment thread. It takes the comment at the given
 * index, works out the viewer's id and whether the comment is their own, and passes remembered
 * like, reply and delete callbacks to SparkCommentItem. Reply writes into the shared replyToUser
 * state, which the sheet content clears after a successful post.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.data.network.SparkCommentResponse
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.deleteSparkComment
import kotlinx.coroutines.launch

internal class SparkInlineCommentsItemContent(
    private val items: List<SparkCommentResponse>,
    private val currentUser: UserEntity?,
    private val viewModel: MainViewModel,
    private val spark: CreatorContentResponse,
    private val fontSizeMultiplier: Float,
    private val replyToUser: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this lookup throws.
        val comment = items[index]
        // With no signed-in user, the row receives an empty id.
        val myId = currentUser?.userId ?: ""
        val isOwn = comment.userId == currentUser?.userId
        val onLikeComment: () -> Unit = remember(viewModel, comment) {
            {
                viewModel.likeSparkComment(comment.id)
            }
        }
        val onReplyComment: () -> Unit = remember(comment) {
            {
                // Falls back from the user name to userFakeNumber, then to the literal "User" when
                // both are null.
                replyToUser.value = comment.userName ?: comment.userFakeNumber ?: "User"
            }
        }
        val onDeleteComment: () -> Unit = remember(viewModel, spark, comment) {
            {
                // Runs in viewModelScope, so the deletion carries on even if this row leaves
                // composition.
                viewModel.viewModelScope.launch { viewModel.deleteSparkComment(spark.id, comment.id) }
            }
        }
        SparkCommentItem(comment, myId, isOwn, onLikeComment, onReplyComment, onDeleteComment, fontSizeMultiplier)
    }
}
