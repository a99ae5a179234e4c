/*
 * Renders one contact row in a lazy list for inviting people into an active video call. Invoke
 * reads the contact at the given index and shows an avatar or a fallback icon, the name, and an
 * add button. The button's colour and behaviour depend on whether the contact's user id is already
 * a key in the participants map. Tapping it calls the invite callback only for contacts not yet in
 * the call.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.pellavio.app.data.local.ContactEntity

/**
 * Holds the list and callback so invoke can serve as the content for each list index.
 */
class ActiveVideoCallItem(
    private val items: List<ContactEntity>,
    private val additionalParticipants: Map<String, Boolean>,
    private val onInviteContact: (ContactEntity) -> Unit
) {

    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // Throws if idx is outside items, so the list's item count must match items.size.
        val entity = items[idx]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black.copy(alpha = 0.3f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color.DarkGray),
                contentAlignment = Alignment.Center
            ) {
                // Relative avatar paths are served from the app's backend
                val imageUrl = entity.profileImageUrl?.let {
                    // Any value starting with http, including https, is used as is. Otherwise the
                    // path is appended directly to the base, so it needs its own leading slash.
                    if (it.startsWith("http")) it else "https://chat.example$it"
                }
                if (imageUrl != null) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White
                    )
                }
            }
            // Falls back to the fake number when no username is set. The weight lets the name take
            // the leftover width, and it is cut to one line.
            Text(
                text = entity.username ?: entity.fakeNumber,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 1
            )
            // Only key presence counts, so a participant mapped to false still counts as in the
            // call.
            val alreadyInCall = additionalParticipants.containsKey(entity.userId)
            // Keyed on all three inputs so the lambda is rebuilt when membership, callback or
            // contact changes; a stale alreadyInCall would let a repeat invite through.
            val onClick = remember(alreadyInCall, onInviteContact, entity) {
                { if (!alreadyInCall) onInviteContact(entity) }
            }
            IconButton(
                onClick = onClick,
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(if (alreadyInCall) Color.Gray else Color(0xFF34C759))
            ) {
                Icon(Icons.Default.Add, contentDescription = null, tint = Color.White)
            }
        }
    }
}
