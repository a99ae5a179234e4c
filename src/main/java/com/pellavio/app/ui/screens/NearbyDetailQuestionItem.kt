/*
 * Renders one lazy-list item where the user types an anonymous question for the given userId, can
 * attach a picked image, and sends the question through the view model. Every piece of state is a
 * MutableState passed in by the caller: text, picked image URI, sending flag and fullscreen URL.
 * The item reads and writes these, so the surrounding screen sees every change. A send sets
 * isSendingQuestion, then calls sendNearbyAnonQuestion with a success callback and an error
 * callback. Both callbacks reset the flag and start snackbar work on the supplied scope.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.pellavio.app.ui.MainViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.NearbyDetailQuestionItem(
    viewModel: MainViewModel,
    userId: String,
    scope: CoroutineScope,
    questionText: MutableState<String>,
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    questionImageUri: MutableState<Uri?>,
    fullscreenImageUrl: MutableState<String?>,
    isSendingQuestion: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Anonyme Frage stellen", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(8.dp))
        // Questions are limited to 200 characters
        OutlinedTextField(value = questionText.value, onValueChange = { if (it.length <= 200) questionText.value = it }, modifier = Modifier.fillMaxWidth(), placeholder = { NearbyQuestionPlaceholder() }, trailingIcon = { QuestionImageButton(imagePicker, questionImageUri)() }, shape = RoundedCornerShape(12.dp), maxLines = 4)
        // The preview block exists only while a URI is held. Setting it to null with the close
        // button removes the block on the next recomposition.
        if (questionImageUri.value != null) {
            Spacer(Modifier.height(8.dp))
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Tapping the preview writes the URI's string form into fullscreenImageUrl, so the
                // caller's fullscreen viewer gets a String, not a Uri.
                AsyncImage(
                    model = questionImageUri.value,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { fullscreenImageUrl.value = questionImageUri.value.toString() },
                    contentScale = ContentScale.Crop
                )
                // The close button sits over the image's top-end corner and clears only the
                // attachment. The typed text stays.
                IconButton(onClick = { questionImageUri.value = null }, modifier = Modifier.align(Alignment.TopEnd)) { NearbyCloseIcon() }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The button is disabled while the text is blank or a send is running, so repeated taps
        // can't start a second send. The isNotBlank check in onClick repeats the guard. On success
        // the text and image are cleared so the next question starts empty, and
        // ShowQuestionSentSnackbar is invoked in a coroutine. On error only the flag is reset, and
        // err is handed to NearbyErrorSnackbar in a coroutine.
        Button(onClick = { if (questionText.value.isNotBlank()) { isSendingQuestion.value = true; viewModel.sendNearbyAnonQuestion(userId, questionText.value, { isSendingQuestion.value = false; questionText.value = ""; questionImageUri.value = null; scope.launch { ShowQuestionSentSnackbar(snackbarHostState)() } }, { err -> isSendingQuestion.value = false; scope.launch { NearbyErrorSnackbar(snackbarHostState, err) } }) } }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), enabled = questionText.value.isNotBlank() && !isSendingQuestion.value) { NearbySendButtonContent(isSendingQuestion) }
    }
    // The divider sits outside the padded column, so it spans the item width minus its own 16dp
    // horizontal inset.
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
}
