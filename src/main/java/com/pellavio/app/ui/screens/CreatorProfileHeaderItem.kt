/*
 * Lazy-list header for a creator profile: it shows a display name and handle, a subscribe button,
 * an optional feedback line and a button that opens the creator's profile. The three MutableState
 * parameters belong to the caller, and this item both reads and writes them. A subscribe click
 * sets isSubscribing and launches subscribeToCreator in the view model's scope. Its callback
 * clears isSubscribing, marks the creator as subscribed on success and stores a feedback text.
 * Each of these writes recomposes the header into its new state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.network.CreatorContentResponse
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.subscribeToCreator
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.CreatorProfileHeaderItem(
    onNavigateToSparksProfile: (String) -> Unit,
    creatorItem: CreatorContentResponse,
    viewModel: MainViewModel,
    isAlreadySubscribed: MutableState<Boolean>,
    isSubscribing: MutableState<Boolean>,
    feedbackMsg: MutableState<String?>
) {
    Spacer(Modifier.height(44.dp))
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            // Falls back from creatorName to creatorUsername to the literal "Creator". Only null
            // values fall through, so a blank name still wins and renders empty.
            Text(
                creatorItem.creatorName ?: creatorItem.creatorUsername ?: "Creator",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // Prefers the username and falls back to creatorFakeNumber. A null or blank result
            // hides the "@" line entirely.
            val handle = creatorItem.creatorUsername ?: creatorItem.creatorFakeNumber
            if (!handle.isNullOrBlank()) {
                Text(
                    "@$handle",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp
                )
            }
        }
        // Setting isAlreadySubscribed to true in the subscribe callback switches this branch to
        // the outlined button on the next recomposition.
        if (isAlreadySubscribed.value) {
            // Already subscribed: the button only shows the state
            OutlinedButton(onClick = {}, modifier = Modifier.height(36.dp)) {
                Text("Abonniert")
            }
        } else {
            // isSubscribing is set before launching, so the button disables itself and shows the
            // spinner while the request runs. The work runs in viewModelScope, not a composition
            // scope.
            Button(
                onClick = {
                    isSubscribing.value = true
                    viewModel.viewModelScope.launch { viewModel.subscribeToCreator(creatorItem.creatorId) { success, msg ->
                        isSubscribing.value = false
                        // On failure the flag stays false and isSubscribing has been reset, so the
                        // button becomes clickable again for a retry.
                        if (success) {
                            isAlreadySubscribed.value = true
                        }
                        // Success shows a fixed confirmation, while failure shows whatever msg the
                        // callback passed.
                        feedbackMsg.value = if (success) "Abo hinzugefügt!" else msg
                    } }
                },
                modifier = Modifier.height(36.dp),
                enabled = !isSubscribing.value
            ) {
                // The spinner takes the icon's place only. The spacer and "Abonnieren" label stay
                // visible in both states.
                if (isSubscribing.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterVertically),
                        color = Color.White.copy(alpha = 0.7f),
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(
                        Icons.Filled.Favorite,
                        contentDescription = "Abbonieren",
                        modifier = Modifier.align(Alignment.CenterVertically)
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text("Abonnieren")
            }
        }
    }
    // Drawn only while feedbackMsg is non-null. Nothing in this item sets it back to null, so the
    // last message remains.
    feedbackMsg.value?.let {
        Text(
            it,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp
        )
    }
    Spacer(Modifier.height(8.dp))
    // Navigation receives creatorId, not the username shown above.
    OutlinedButton(
        onClick = { onNavigateToSparksProfile(creatorItem.creatorId) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
    ) {
        Text("Profil ansehen")
    }
    Spacer(Modifier.height(16.dp))
}
