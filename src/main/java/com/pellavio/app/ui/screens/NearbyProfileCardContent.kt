/*
 * Renders the lower part of a nearby-profile card: a one-line field and send button for posting an
 * anonymous question, followed by the questions that already have answers, each with a like
 * action. The question text and the sending flag are MutableState objects owned by the caller. The
 * text field, the button's enabled state and the spinner all read and write that same state. A
 * send sets the flag, then calls the view model, whose callbacks clear the flag again. Focusing
 * the field launches a bring-into-view request in the supplied card scope.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.network.NearbyAnonQuestion
import com.pellavio.app.data.network.NearbyProfileResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.likeAnonQuestion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the card's dependencies and state holders; calling invoke from a composable emits the
 * content, so state persists in the caller and not in this object.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class NearbyProfileCardContent(
    private val profileQuestions: List<NearbyAnonQuestion>,
    private val questionFieldBringIntoView: BringIntoViewRequester,
    private val cardScope: CoroutineScope,
    private val viewModel: MainViewModel,
    private val profile: NearbyProfileResponse,
    private val questionText: MutableState<String>,
    private val isSendingQuestion: MutableState<Boolean>,
)
{
    @Composable
    public operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
        .padding(16.dp),
    ) {
    Text("Anonyme Frage stellen", fontSize = 15.sp, color = MaterialTheme.colorScheme.primary,
    fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    OutlinedTextField(
    value = questionText.value,
    onValueChange = { questionText.value = it },
    // Scroll the question field into view once it gains focus
    modifier = Modifier.weight(1f).bringIntoViewRequester(questionFieldBringIntoView).onFocusChanged { focusState -> if (focusState.isFocused) cardScope.launch { questionFieldBringIntoView.bringIntoView() } },
    placeholder = { Text("Stelle eine anonyme Frage…", color = Color.Gray, fontSize = 14.sp) },
    singleLine = true,
    shape = RoundedCornerShape(12.dp),
    )
    Spacer(Modifier.width(8.dp))
    // A send is possible only when the text has a non-whitespace character and no send is running;
    // for example "   " gives false.
    val canSend = questionText.value.isNotBlank() && !isSendingQuestion.value
    IconButton(
    onClick = {
    if (questionText.value.isNotBlank() && !isSendingQuestion.value) {
    // The flag is set before the call, so the spinner appears and the button disables right away.
    isSendingQuestion.value = true
    // On success the text and the flag are both cleared. On error only the flag is reset, so the
    // typed question stays for a retry.
    viewModel.sendNearbyAnonQuestion(userId = profile.userId, question = questionText.value, onSuccess = { questionText.value = ""; isSendingQuestion.value = false }, onError = { isSendingQuestion.value = false },
    )
    }
    },
    modifier = Modifier.size(48.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
    enabled = canSend,
    ) {
    // While a send is running, the spinner takes the place of the send icon at the same 20dp size.
    if (isSendingQuestion.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.Black)
    else Icon(Icons.AutoMirrored.Filled.Send, "Senden", tint = Color.Black, modifier = Modifier.size(20.dp))
    }
    }
    // Questions whose answer is null are hidden. If no question has an answer, the divider and the
    // heading are skipped as well.
    val visibleQuestions = profileQuestions.filter { it.answer != null }
    if (visibleQuestions.isNotEmpty()) {
    Spacer(Modifier.height(16.dp))
    HorizontalDivider()
    Spacer(Modifier.height(12.dp))
    Text("Fragen & Antworten", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    visibleQuestions.forEach { q ->
    NearbyProfileQAItem(question = q, onLike = { viewModel.likeAnonQuestion(q.id, profile.userId) },)
    Spacer(Modifier.height(8.dp))
    }
    }
    }
}
}
