/*
 * Renders a chat's top bar: an avatar box, a title row with badges, and a one-line subtitle chosen
 * by chat kind. Click behaviour is computed first as two modifiers, one for the whole row and one
 * for the avatar. They only flip the caller's MutableState flags, and for groups they also start a
 * member load in the view model's scope. The subtitle reads the passed State objects, so changes
 * to typing sets, member lists or contact status recompose it.
 */
package com.pellavio.app.ui.screens

import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.loadGroupMembers
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.network.GroupMemberInfo
import com.pellavio.app.data.network.UserStatusResponse
import com.pellavio.app.data.webrtc.WebRTCDataChannelManager
import com.pellavio.app.ui.MainViewModel

// ─── Chat header: avatar + name + status ───
@Composable
internal fun ChatHeaderContent(
    isGroup: Boolean,
    isSelfChat: Boolean,
    contact: ContactEntity?,
    showContactProfile: MutableState<Boolean>,
    viewModel: MainViewModel,
    chatId: String,
    showGroupInfoScreen: MutableState<Boolean>,
    groupImageUrl: String?,
    title: String,
    p2pState: WebRTCDataChannelManager.P2PState,
    typingGroupMembers: State<Map<String, Set<String>>>,
    groupMembersMap: State<Map<String, List<GroupMemberInfo>>>,
    partnerIsTyping: State<Boolean>,
    contactStatus: State<UserStatusResponse?>
) {
    // Clickable profile row (non-group, non-SelfChat)
    val rowModifier = if (!isGroup && !isSelfChat && contact != null && !contact.isAnonymous) {
        // The row opens the profile only for a present, non-anonymous contact outside group and
        // self chats. Every other case gets a plain Modifier and the row is not clickable.
        Modifier.clickable { showContactProfile.value = true }
    } else Modifier
    // Clickable avatar (group → group info, contact → profile)
    val avatarModifier = if (isGroup) {
        // The member load runs in viewModelScope, so it is not cancelled when this composable
        // leaves composition. The info-screen flag is set right away, before the load finishes.
        Modifier.clickable { viewModel.viewModelScope.launch { viewModel.loadGroupMembers(chatId) }; showGroupInfoScreen.value = true }
    } else if (!isSelfChat && contact != null && !contact.isAnonymous) {
        Modifier.clickable { showContactProfile.value = true }
    } else Modifier

    // In a direct chat both the row and the avatar are clickable, and both set the same profile
    // flag. A tap on either opens the same screen.
    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.secondaryContainer)
                .then(avatarModifier),
            contentAlignment = Alignment.Center
        ) {
            when {
                // Self chat is checked first, so it shows the book icon even when an image URL
                // exists.
                isSelfChat -> Icon(Icons.Filled.Book, null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
                else -> {
                    // A non-null contact image takes priority over groupImageUrl. The group image
                    // is used only when the contact or its image is null.
                    val imgUrl = contact?.profileImageUrl ?: groupImageUrl
                    if (imgUrl != null) {
                        // Crop fills the 40dp rounded box without distortion; the clip applied
                        // above rounds the image corners.
                        Image(painter = rememberAsyncImagePainter(imgUrl), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Icon(if (isGroup) Icons.Filled.Group else Icons.Filled.Person, null, modifier = Modifier.size(24.dp))
                    }
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Comparing with true treats a null contact the same as an unset flag, so no badge
                // appears.
                if (contact?.isVerified == true) {
                    Spacer(Modifier.width(4.dp))
                    VerifiedBadge()
                }
                if (contact?.isBot == true) {
                    Spacer(Modifier.width(6.dp))
                    Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                        Text("BOT", color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp))
                    }
                }
                // P2P direct connection badge
                P2pStatusBadge(viewModel, chatId, isGroup, isSelfChat, p2pState)
            }
            when {
                // Branch order sets precedence: self chat, then bot, then group, then direct
                // contact.
                isSelfChat -> Text("Nur für dich sichtbar", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 12.sp)
                contact?.isBot == true -> Text("Automatisierter Bot · kein E2EE",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 12.sp)
                isGroup -> {
                    // Typing user IDs are looked up per chatId. A missing entry yields an empty
                    // set, so no text is shown.
                    val typingMembers = (typingGroupMembers.value)[chatId] ?: emptySet()
                    val members = groupMembersMap.value[chatId] ?: emptyList()
                    // Only typing IDs that match a loaded member are counted. Before members are
                    // loaded, nothing appears even if someone is typing.
                    val typingNames = members.filter { it.userId in typingMembers }
                    if (typingNames.isNotEmpty()) {
                        // Example: one typist with a null name and fakeNumber "42" shows "42
                        // tippt…". Three typists show "3 tippen…".
                        val typingText = if (typingNames.size == 1)
                            "${typingNames[0].name ?: typingNames[0].fakeNumber ?: "Jemand"} tippt…"
                        else "${typingNames.size} tippen…"
                        Text(typingText, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.85f), fontSize = 12.sp)
                    }
                }
                else -> {
                    // While the partner types, the indicator replaces the online or last-active
                    // line entirely.
                    if (partnerIsTyping.value) {
                        TypingIndicatorText()
                    } else {
                        val statusText = when {
                            // Online takes precedence, so lastActive is ignored while the contact
                            // is marked online.
                            contactStatus.value?.isOnline == true -> "Online"
                            contactStatus.value?.lastActive != null -> {
                                try {
                                    val dt = java.time.LocalDateTime.parse(
                                        contactStatus.value!!.lastActive!!.take(19).replace(" ", "T"))
                                    val today = java.time.LocalDate.now()
                                    "Zul. aktiv: " + if (dt.toLocalDate() == today)
                                        // A same-day timestamp shows only the time. Older ones
                                        // show day and month without a year. Both are compared
                                        // against the device's current date.
                                        dt.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
                                    else dt.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM"))
                                } catch (_: Exception) { null }
                            }
                            else -> null
                        }
                        // A null status, whether from no data or a parse error, hides the subtitle
                        // line.
                        if (statusText != null) {
                            Text(statusText, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f), fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
