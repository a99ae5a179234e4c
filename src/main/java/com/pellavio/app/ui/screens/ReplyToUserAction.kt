/*
 * A callback that stores the comment author's display name in the shared reply-target state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.SparkCommentResponse

internal class ReplyToUserAction(
    private val comment: SparkCommentResponse,
    private val replyToUser: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        // Falls back to userFakeNumber, then to User, when the earlier values are null.
        val name = comment.userName ?: comment.userFakeNumber ?: "User"
        replyToUser.value = name
    }
}
