/*
 * Shows the detail screen for a nearby user: a centered spinner while the profile is null, then
 * one scrolling list with the profile header, profile details, optional game stats, a question
 * composer and the answered questions. The MutableState holders come from the caller and are
 * handed straight to child composables, so their edits stay outside this function. Each
 * answered-question callback closes over that question's id and userId and calls the view model.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.GameProfileStats
import com.pellavio.app.data.network.NearbyAnonQuestion
import com.pellavio.app.data.network.NearbyProfileResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.likeAnonQuestion
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun NearbyDetailScreenContent(
    padding: PaddingValues,
    profile: NearbyProfileResponse?,
    userId: String,
    onNavigateToSparksProfile: (String) -> Unit,
    gameStats: GameProfileStats?,
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    viewModel: MainViewModel,
    scope: CoroutineScope,
    answeredQuestions: List<NearbyAnonQuestion>,
    fullscreenImageUrl: MutableState<String?>,
    questionText: MutableState<String>,
    questionImageUri: MutableState<Uri?>,
    isSendingQuestion: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    // A null profile is treated as still loading. There is no separate error state here.
    if (profile == null) {
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            item {
                ProfileHeader(profile, fullscreenImageUrl)
            }
            item {
                // rememberUpdatedState gives the item a State whose value follows the latest
                // profile on each recomposition.
                NearbyProfileItemContent(userId, onNavigateToSparksProfile, rememberUpdatedState(profile))
            }
            // The stats item appears only when there is something to show. A high score of 0 with
            // no most-played game skips it, while a score of 5 shows it.
            if (gameStats != null && (gameStats.jodHighScore > 0 || gameStats.mostPlayedGame != null)) {
                item { NearbyGameStatsItemContent(rememberUpdatedState(gameStats)) }
            }
            item {
                // The composer gets the same text, image, sending and fullscreen holders the
                // caller passed in, so it can read and change them.
                NearbyDetailQuestionItem(
                    fullscreenImageUrl = fullscreenImageUrl,
                    questionText = questionText,
                    questionImageUri = questionImageUri,
                    isSendingQuestion = isSendingQuestion,
                    snackbarHostState = snackbarHostState,
                    imagePicker = imagePicker,
                    viewModel = viewModel,
                    userId = userId,
                    scope = scope,
                )
            }
            // An empty list shows placeholder text and drops the section header.
            if (answeredQuestions.isEmpty()) {
                item { EmptyQuestionsText() }
            } else {
                item { QuestionsHeader() }
                // Items are keyed by question id, so each id must be unique; Compose rejects
                // duplicate keys in a lazy list.
                items(answeredQuestions, key = { it.id }) { question ->
                    NearbyAnsweredQuestionCard(
                        question = question,
                        onImageClick = NearbyFullscreenImageSetter(fullscreenImageUrl),
                        onAnswerSign = { answer -> viewModel.signAnonAnswer(question.id, userId, answer) },
                        onLike = { viewModel.likeAnonQuestion(question.id, userId) },
                        onReact = NearbyQuestionReactionCallback(viewModel, question, userId),
                    )
                }
            }
        }
    }
}
