package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.NearbyAnonQuestion
import com.pellavio.app.ui.MainViewModel

/**
 * Binds question id and userId so callers pass only the chosen emoji.
 */
internal class NearbyQuestionReactionCallback(
    private val viewModel: MainViewModel,
    private val question: NearbyAnonQuestion,
    private val userId: String
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        viewModel.reactToNearbyQuestion(question.id, emoji, userId)
    }
}
