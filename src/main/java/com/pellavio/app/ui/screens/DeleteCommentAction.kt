/*
 * A no-argument callback that, when run, launches a coroutine in the view model's scope calling
 * deleteSparkComment with the spark's id and the comment's id.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.data.network.SparkCommentResponse
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.deleteSparkComment
import kotlinx.coroutines.launch

internal class DeleteCommentAction(
    private val viewModel: MainViewModel,
    private val spark: CreatorContentResponse,
    private val comment: SparkCommentResponse
) : Function0<Unit> {
    override fun invoke() {
        // Launching in viewModelScope ties the call to the view model's lifetime rather than the
        // caller's.
        viewModel.viewModelScope.launch { viewModel.deleteSparkComment(spark.id, comment.id) }
    }
}
