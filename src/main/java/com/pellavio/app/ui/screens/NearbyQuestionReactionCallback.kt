/*
 * Callable object that takes an emoji and launches reactToNearbyQuestion with userId, that emoji
 * and this question's id.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.NearbyAnonQuestion
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.reactToNearbyQuestion
import kotlinx.coroutines.launch

internal class NearbyQuestionReactionCallback(
    private val viewModel: MainViewModel,
    private val question: NearbyAnonQuestion,
    private val userId: String
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        // The launch runs in viewModelScope, so the coroutine is tied to the view model rather
        // than to composition.
        viewModel.viewModelScope.launch { viewModel.reactToNearbyQuestion(userId, emoji, question.id) }
    }
}
