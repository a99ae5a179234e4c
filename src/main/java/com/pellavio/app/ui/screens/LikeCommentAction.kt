/*
 * A no-argument callback that passes only the comment's id to the view model's likeSparkComment,
 * launching no coroutine itself.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.SparkCommentResponse
import com.pellavio.app.ui.MainViewModel

internal class LikeCommentAction(
    private val viewModel: MainViewModel,
    private val comment: SparkCommentResponse
) : Function0<Unit> {
    override fun invoke() {
        viewModel.likeSparkComment(comment.id)
    }
}
