package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/**
 * Both fullscreen states are handed unchanged to every pinned item.
 */
@Composable
private fun PinnedItemsDialog(
    onDismiss: () -> Unit, pinnedMessages: List<MessageEntity>,
    viewModel: MainViewModel,
    onJump: (MessageEntity) -> Unit, onUnpin: (MessageEntity) -> Unit,
    fullscreenImageUrlDelegate: MutableState<String?>,
    fullscreenVideoUrlDelegate: MutableState<String?>
) {
    Scaffold(
        topBar = { pinnedItemsTopBar(onDismiss) }
    ) { padding ->
        if (pinnedMessages.isEmpty()) {
            // Scaffold's padding is applied here and on the list so content never sits under the
            // top bar.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // A null content description marks the icon as decorative, since the text
                    // below already states the empty state.
                    Icon(Icons.Default.PushPin, null, Modifier.size(72.dp), Color.Gray.copy(alpha = 0.4f))
                    Spacer(Modifier.height(12.dp))
                    Text("Keine angepinnten Elemente", color = Color.Gray)
                }
            }
        } else {
            // LazyColumn lädt Items on-demand — nur sichtbare Items konsumieren RAM
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding)
            ) {
                // Keying by localId keeps each row's state tied to its message when one is
                // unpinned and the list shifts; Compose throws if two messages share a localId.
                items(pinnedMessages, key = { it.localId }) { message ->
                    pinnedMessageItem(
                        message,
                        viewModel,
                        onJump,
                        onUnpin,
                        fullscreenImageUrlDelegate,
                        fullscreenVideoUrlDelegate
                    )
                }
            }
        }
    }
}
