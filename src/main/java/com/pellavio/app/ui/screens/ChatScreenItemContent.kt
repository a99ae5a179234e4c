/*
 * Renders one row of a chat's lazy message list, chosen by the row's index: a date divider, a
 * centered system notice, or a full message row with its bubble, gestures and, for other members'
 * group messages, an avatar. The screen builds one ChatScreenItemContent from its state holders
 * and callbacks, then calls it once per index inside a lazy list item block. Most constructor
 * parameters are MutableState or State objects shared with the screen, so writes made here
 * (selection, emoji picker ids, reply target, jump highlight, media load sets, recording state)
 * recompose the whole screen. MessageGestureDetector and MessageBubble get the per-message values
 * and lambdas built in the message branch.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.media.MediaRecorder
import android.os.PowerManager
import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.MainViewModel
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no logic of its own beyond the row renderer: every value arrives through the constructor,
 * so one instance per composition of the list is enough and it must be rebuilt when items, the
 * contact or the colors change. The state holders are shared with the caller rather than owned;
 * the recording fields (recorder, wake lock, file, sampler job, amplitudes, flags) are only reset
 * here, through onStopRecording.
 */
class ChatScreenItemContent(
    private val items: List<ChatListItem>,
    private val currentSearchResultLocalId: Long?,
    private val chatId: String,
    private val isGroup: Boolean,
    private val showStealthScreenshotInfo: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val searchQuery: MutableState<String>,
    private val replyJumpHighlightLocalId: MutableState<Long?>,
    private val currentUserForSound: State<UserEntity?>,
    private val scope: CoroutineScope,
    private val avatarSizeMultiplier: Float,
    private val emojiPickerMessageId: MutableState<Long?>,
    private val fullEmojiPickerMessageId: MutableState<Long?>,
    private val replyToMessage: MutableState<MessageEntity?>,
    private val showEmojiPanel: MutableState<Boolean>,
    private val contact: ContactEntity?,
    private val audioNextUrlMap: Map<String, String>,
    private val musicPrevUrlMap: Map<String, String>,
    private val musicNextUrlMap: Map<String, String>,
    private val bubbleColor: Color,
    private val partnerBubbleColor: Color,
    private val bubbleColor2: Color,
    private val partnerBubbleColor2: Color,
    private val chatItems: State<List<ChatListItem>>,
    private val listState: LazyListState,
    private val viewModel: MainViewModel,
    private val isSelectionMode: Boolean,
    private val onOpenDocument: (String, String) -> Unit,
    private val onOpenCode: (String, String) -> Unit,
    private val onNavigateTo3DViewer: (String, String, String) -> Unit,
    private val onNavigateToContent: (String) -> Unit,
    private val onNavigateToSpark: (String) -> Unit,
    private val onNavigateToCoins: () -> Unit,
    private val onNavigateToLiveMaps: (String) -> Unit,
    private val onNavigateToGames: (String, String) -> Unit,
    private val fontSizeMultiplier: Float,
    private val allChatMusicUrls: List<String>,
    private val context: Context,
    private val powerManager: PowerManager,
    private val recordingScope: CoroutineScope,
    private val reactionDetailsLocalId: MutableState<Long?>,
    private val activeLoadingMediaUrls: State<List<String>>,
    private val loadedMediaUrls: MutableState<Set<String>>,
    private val forcedMediaUrls: MutableState<Set<String>>,
    private val recordingAmplitudes: SnapshotStateList<Float>,
    private val isRecording: MutableState<Boolean>,
    private val recordingWakeLock: MutableState<PowerManager.WakeLock?>,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordingFile: MutableState<File?>,
    private val amplitudeSamplerJob: MutableState<Job?>,
    private val isRecordingLocked: MutableState<Boolean>,

    private val showDetachedMusicPlayer: MutableState<Boolean>,
    private val groupMemberProfileUserId: MutableState<String?>
) {
    // Declared as an operator so the caller can write content(this, index) inside a lazy list
    // items block; index must be valid for items, and what it renders depends only on the item
    // type and the message's mediaType.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // items is read directly, while the reply jump searches chatItems.value; both must list
        // the same entries in the same order for a jump to land on the quoted message.
        val item = items[index]
        // The when is exhaustive over the two ChatListItem cases handled here; a date header draws
        // a divider, and a message goes through a second when on its mediaType.
        when (item) {
                                        is ChatListItem.DateHeader -> {
                                                // Centered horizontally, with the label pill between
                                                // two thin lines that split the remaining width.
                                                Row(
                                                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                                                        verticalAlignment = Alignment.CenterVertically,
                                                        horizontalArrangement = Arrangement.Center
                                                ) {
                                                        // Both side lines use weight 1f, so they take equal
                                                        // shares of the free width and the label stays
                                                        // centered whatever its length.
                                                        Box(modifier = Modifier.weight(1f).height(1.dp).background(Color.Gray.copy(alpha = 0.3f)))
                                                                // The first padding sits outside the tinted rounded
                                                                // background as a gap from the lines, and the second
                                                                // sits inside it as the pill's own spacing; swapping
                                                                // their order would change which area gets tinted.
                                                                Text(
                                                                        text = item.dateText,
                                                                        fontSize = 12.sp,
                                                                        color = Color.Gray,
                                                                        modifier = Modifier
                                                                        .padding(horizontal = 10.dp, vertical = 0.dp)
                                                                        .background(Color.Gray.copy(alpha = 0.12f),
                                                                        RoundedCornerShape(12.dp)
                                                                )
                                                                .padding(horizontal = 10.dp, vertical = 3.dp)
                                                                )
                                                        // Mirror of the left line; removing it would push
                                                        // the label to the end of the row.
                                                        Box(modifier = Modifier.weight(1f).height(1.dp).background(Color.Gray.copy(alpha = 0.3f)))
                                                }
                                        }
                                        is ChatListItem.Message -> {
                                                // A second when picks the layout; branches are
                                                // checked top to bottom, so the specific screenshot
                                                // notice must stay ahead of the general system
                                                // branch or it would never be reached.
                                                val entity = item.entity
                                                // The screenshot case needs mediaType "system",
                                                // non-null content, and content containing the
                                                // literal text Screenshot erstellt; the null check
                                                // comes first, so the !! cannot throw.
                                                when {
                                                        (entity.mediaType == "system" && entity.content != null && entity.content!!.contains("Screenshot erstellt")) -> {
                                                                // Full width with side padding, and the notice pill
                                                                // is centered inside it.
                                                                Box(
                                                                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                                                                        contentAlignment = Alignment.Center
                                                                ) {
                                                                        // clip comes before background and clickable, so the
                                                                        // tint and the click ripple follow the rounded
                                                                        // shape; padding comes after clickable, so the whole
                                                                        // pill, including its padding, is the tap target
                                                                        // that sets showStealthScreenshotInfo.
                                                                        Row(
                                                                                modifier = Modifier
                                                                .clip(RoundedCornerShape(12.dp))
                                                                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f))
                                                                                .clickable { showStealthScreenshotInfo.value = true }
                                                                .padding(start = 12.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
                                                                        verticalAlignment = Alignment.CenterVertically,
                                                                        horizontalArrangement = Arrangement.Start
                                                                        ) {
                                                                                // weight 1f gives the text the remaining width of
                                                                                // the pill, leaving room for the trailing info icon;
                                                                                // null content would show as empty text, though this
                                                                                // branch already requires non-null content.
                                                                                Text(
                                                                                        text = entity.content ?: "",
                                                                                        modifier = Modifier.weight(1f),
                                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                                                                        style = MaterialTheme.typography.bodySmall,
                                                                                        textAlign = TextAlign.Center
                                                                                )
                                                                                // Keeps a fixed gap between the notice text and the
                                                                                // info icon.
                                                                                Spacer(modifier = Modifier.width(6.dp))
                                                                                // Marks the pill as tappable; the content
                                                                                // description is set so accessibility services can
                                                                                // announce it.
                                                                                Icon(
                                                                                        imageVector = Icons.Default.Info,
                                                                                        contentDescription = "Info zu Screenshot-Meldungen",
                                                                                        modifier = Modifier.size(16.dp),
                                                                                        tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                                                                                )
                                                                        }
                                                                }
                                                        }
                                                        (entity.mediaType == "system") -> {
                                                                // Any other system message, including one with null
                                                                // content, shows as a plain centered pill with no
                                                                // click handling.
                                                                Box(
                                                                        modifier = Modifier
                                                                .fillMaxWidth()
                                                                .padding(horizontal = 16.dp, vertical = 4.dp),
                                                                        contentAlignment = Alignment.Center
                                                                ) {
                                                                        // Here the background is applied directly without
                                                                        // clip, and the padding after it becomes the pill's
                                                                        // inner spacing.
                                                                        Text(
                                                                                text = entity.content ?: "",
                                                                                modifier = Modifier
                                                                .background(
                                                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
                                                                 RoundedCornerShape(12.dp)
                                                                )
                                                                .padding(horizontal = 12.dp, vertical = 4.dp),
                                                                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                                                                style = MaterialTheme.typography.bodySmall,
                                                                                textAlign = TextAlign.Center
                                                                        )
                                                                }
                                                        }
                                                        (entity.mediaType == "number_changed") -> {
                                                                // A number change notice is shown with wider side
                                                                // padding than the system notices and no background.
                                                                Box(
                                                                        modifier = Modifier
                                                                .fillMaxWidth()
                                                                .padding(horizontal = 24.dp, vertical = 4.dp),
                                                                        contentAlignment = Alignment.Center
                                                                ) {
                                                                        // Uses the primary color instead of the faded
                                                                        // surface color, so it stands apart from system
                                                                        // notices.
                                                                        Text(
                                                                                text = entity.content ?: "",
                                                                                color = MaterialTheme.colorScheme.primary,
                                                                                style = MaterialTheme.typography.bodySmall,
                                                                                textAlign = TextAlign.Center
                                                                        )
                                                                }
                                                        }

                                                        else -> {
                                                                // All other mediaType values, null included, are
                                                                // drawn as a normal message row; selection is looked
                                                                // up by localId in the shared set.
                                                                val isSelected = selectedIds.value.contains(entity.localId)
                                                                // A blank or whitespace-only query disables the
                                                                // search tint even when localId matches
                                                                // currentSearchResultLocalId.
                                                                val isSearchResult = searchQuery.value.isNotBlank() && entity.localId == currentSearchResultLocalId
                                                                // The null check means that, with no jump target
                                                                // set, no message gets this highlight.
                                                                val shouldHighlight =
                                                                replyJumpHighlightLocalId.value != null && entity.localId == replyJumpHighlightLocalId.value
                                                                // Horizontal swipe offset of the message, used for swipe-to-reply
                                                                val swipeOffset = remember { mutableStateOf(0f) }
                                                                // Reads the State on each composition, so the row
                                                                // recomposes when the current user loads or changes.
                                                                val currentUser = currentUserForSound.value
                                                                // With a known user id, authorship is an exact id
                                                                // match; for example senderId "a" and userId "a"
                                                                // gives true.
                                                                val isSentByMe = if (currentUser?.userId != null) {
                                                                        entity.senderId == currentUser.userId
                                                                } else {
                                                                        // Without a user id, any sender other than chatId
                                                                        // counts as the current user; for example chatId "b"
                                                                        // and senderId "b" gives false, and senderId "a"
                                                                        // gives true.
                                                                        entity.senderId != chatId
                                                                }

                                                                // Only one tint applies, in the order selected,
                                                                // reply jump highlight, search result, none; the
                                                                // first two share one tint, so they look the same.
                                                                val backgroundColor = when {
                                                                        // Selection wins even when the same message is also
                                                                        // the search result.
                                                                        isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                                                                                                                                                shouldHighlight -> MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                                                                        // The search result tint is a fixed color at 25
                                                                        // percent alpha, independent of the theme.
                                                                        isSearchResult -> Color(0xFFFFEB3B).copy(alpha = 0.25f)
                                                                        else -> Color.Transparent
                                                                }

                                                        // The weighted bubble box comes first and the
                                                        // optional avatar after it, so the avatar sits at
                                                        // the trailing end; group messages from others align
                                                        // to the top, so the avatar lines up with the
                                                        // bubble's first line.
                                                        Row(
                                                modifier = Modifier
                                                .fillMaxWidth()
                                                .semantics(mergeDescendants = true) {}
                                                .background(backgroundColor),
                                                                        verticalAlignment = if (isGroup && !isSentByMe) Alignment.Top else Alignment.Bottom,
                                                        horizontalArrangement = Arrangement.Start
                                                ) {
                                                        // The pointerInput block is keyed on localId, so its
                                                        // detector restarts when this row shows a different
                                                        // message. The offset lambda reads swipeOffset
                                                        // during placement, so the row moves while dragging.
                                                        // MessageGestureDetector takes the press even when the
                                                        // bubble's own content consumed it: tap, long press
                                                        // and swipe-to-reply.
                                                        Box(
                                                                modifier = Modifier
                                                        .weight(1f)
                                                        .offset { IntOffset(swipeOffset.value.roundToInt(), 0) }
                                                        .pointerInput(
                                                                entity.localId,
                                                                MessageGestureDetector(
                                                                        scope, entity, selectedIds, emojiPickerMessageId,
                                                                        fullEmojiPickerMessageId, swipeOffset, replyToMessage, showEmojiPanel
                                                                )
                                                        )
                                                        ) {
                                                                // username is preferred; fakeNumber is used when
                                                                // username is null, and the name is null when both
                                                                // are missing or there is no contact.
                                                                val contactName = contact?.username ?: contact?.fakeNumber
                                                                // The group sender fields come from the list item,
                                                                // not from the entity, so they are only as current
                                                                // as the item list.
                                                                val groupSenderName = item.groupSenderName
                                                                val groupSenderIsVerified = item.groupSenderIsVerified
                                                                // Relative profile image paths are served from the media host
                                                                val contactImageUrl = contact?.profileImageUrl?.let {
                                                                        // Any value starting with http, which includes
                                                                        // https, is kept as is; otherwise the path is
                                                                        // appended to the host with no slash added, so a
                                                                        // relative path must carry its own leading slash.
                                                                        if (it.startsWith("http")) it else "https://media.example$it"
                                                                }
                                                                // The raw reaction string is passed on unchanged;
                                                                // only its first non-blank character is checked in
                                                                // the details click rule below.
                                                                val reaction = entity.reaction
                                                                // Group reactions stored as JSON can be opened in a details view
                                                                val onReactionDetailsClick: (() -> Unit)? =
                                                                        if (isGroup && entity.reaction?.trimStart()?.startsWith("{") == true) {
                                                                                { reactionDetailsLocalId.value = entity.localId }
                                                                        } else {
                                                                                // A non-group chat, a missing reaction, or one not
                                                                                // starting with an opening brace gets null, so the
                                                                                // bubble receives no details action.
                                                                                null
                                                                        }
                                                                // The quick picker opens only while this message is
                                                                // the single selected one; selecting a second
                                                                // message hides it, even though emojiPickerMessageId
                                                                // still holds this id.
                                                                val showEmojiPicker = emojiPickerMessageId.value == entity.localId && selectedIds.value.size == 1
                                                                // Unlike the quick picker, the full picker ignores
                                                                // the selection and depends only on its own id.
                                                                val showFullEmojiPicker = fullEmojiPickerMessageId.value == entity.localId
                                                                // The three neighbour lookups are keyed by this
                                                                // message's mediaUrl and give null when there is no
                                                                // entry, for example for a message with no media.
                                                                val audioNextUrl = audioNextUrlMap[entity.mediaUrl]
                                                                val musicPrevUrl = musicPrevUrlMap[entity.mediaUrl]
                                                                val musicNextUrl = musicNextUrlMap[entity.mediaUrl]
                                                                // Gives the message's own URL only while it is in
                                                                // the active loading list, and null otherwise.
                                                                val loadingMediaUrl = if (activeLoadingMediaUrls.value.contains(entity.mediaUrl)) entity.mediaUrl else null
                                                                // The index is found in chatItems but used to scroll
                                                                // listState, so chatItems must have the same order
                                                                // as the list's items. If the quoted message is
                                                                // absent from chatItems, or replyToMessageId is null,
                                                                // nothing happens.
                                                                val onReplyQuoteClick: () -> Unit = {
                                                                        val targetIndex = chatItems.value.indexOfFirst {
                                                                                // Requiring a non-null messageId keeps a message
                                                                                // without an id from matching a reply whose
                                                                                // replyToMessageId is also null.
                                                                                it is ChatListItem.Message && it.entity.messageId != null && it.entity.messageId == entity.replyToMessageId
                                                                        }
                                                                        if (targetIndex >= 0) {
                                                                                // The cast cannot fail, because the predicate above
                                                                                // only matched Message items.
                                                                                val targetLocalId = (chatItems.value[targetIndex] as ChatListItem.Message).entity.localId
                                                                                // Scrolling runs in the screen's coroutine scope,
                                                                                // because animateScrollToItem suspends and a click
                                                                                // handler cannot.
                                                                                scope.launch {
                                                                                        listState.animateScrollToItem(targetIndex)
                                                                                        // Set only after the scroll animation returns, so
                                                                                        // the target's tint appears once it is in view.
                                                                                        replyJumpHighlightLocalId.value = targetLocalId
                                                                                }
                                                                        }
                                                                }
                                                                // Sends the reaction through the view model, then
                                                                // clears the selection and both picker ids, which
                                                                // closes whichever picker was open.
                                                                val onEmojiSelected: (String) -> Unit = { emoji ->
                                                                        viewModel.setReaction(chatId, entity, emoji)
                                                                        selectedIds.value = emptySet()
                                                                        emojiPickerMessageId.value = null
                                                                        fullEmojiPickerMessageId.value = null
                                                                }
                                                                // Closes only the quick picker; the selection stays,
                                                                // so the message remains highlighted.
                                                                val onDismissEmojiPicker: () -> Unit = { emojiPickerMessageId.value = null }
                                                                // Sets the full picker to this message, replacing
                                                                // any other message's full picker, since only one id
                                                                // is stored.
                                                                val onOpenFullEmojiPicker: () -> Unit = { fullEmojiPickerMessageId.value = entity.localId }
                                                                val onDismissFullEmojiPicker: () -> Unit = { fullEmojiPickerMessageId.value = null }
                                                                // Replaces any earlier selection with just this
                                                                // message and opens its quick picker; a set of size
                                                                // one satisfies the showEmojiPicker check above.
                                                                val onSelectMessage: () -> Unit = {
                                                                        selectedIds.value = setOf(entity.localId)
                                                                        emojiPickerMessageId.value = entity.localId
                                                                }
                                                                // A URL counts as requested when it is loading now,
                                                                // has finished loading, or was forced by the user.
                                                                val isMediaRequested: (String) -> Boolean = { url ->
                                                                        url in activeLoadingMediaUrls.value || url in loadedMediaUrls.value || url in forcedMediaUrls.value
                                                                }
                                                                // Assigns a new set instead of changing the old one,
                                                                // so the MutableState sees a new value and
                                                                // recomposes; adding a URL already present gives an
                                                                // equal set.
                                                                val onMediaLoaded: (String) -> Unit = { url -> loadedMediaUrls.value = loadedMediaUrls.value + url }
                                                                // Same new-set pattern as onMediaLoaded; the URL
                                                                // stays forced for as long as this shared state
                                                                // lives.
                                                                val onForceLoadMedia: (String) -> Unit = { url -> forcedMediaUrls.value = forcedMediaUrls.value + url }
                                                                // Tears down the recording step by step: stop the
                                                                // sampler job, release and clear the recorder,
                                                                // release the wake lock only if it is held, drop the
                                                                // file reference, clear the amplitudes and reset
                                                                // both flags. Each step handles null, so it also
                                                                // runs when nothing is recording; the file itself is
                                                                // not deleted here.
                                                                val onStopRecording: () -> Unit = {
                                                                        amplitudeSamplerJob.value?.cancel()
                                                                        amplitudeSamplerJob.value = null
                                                                        recorder.value?.release()
                                                                        recorder.value = null
                                                                        recordingWakeLock.value?.let { if (it.isHeld) it.release() }
                                                                        recordingWakeLock.value = null
                                                                        recordingFile.value = null
                                                                        recordingAmplitudes.clear()
                                                                        isRecording.value = false
                                                                        isRecordingLocked.value = false
                                                                }
                                                                // Text from the bubble is sent to this row's chat as
                                                                // a new message.
                                                                val onSendText: (String) -> Unit = { text -> viewModel.sendMessage(chatId, text) }
                                                                // Only raises the flag; showing the detached player
                                                                // is left to the screen.
                                                                val onShowDetachedMusicPlayer: () -> Unit = { showDetachedMusicPlayer.value = true }
                                                                // Arguments are positional, so their order must
                                                                // match MessageBubble's parameter list exactly;
                                                                // same-typed neighbours such as the four bubble
                                                                // colors, the three neighbour URLs or the two chatId
                                                                // arguments would be swapped without any compile
                                                                // error.
                                                                MessageBubble(
                                                                entity,
                                                                chatId,
                                                                bubbleColor,
                                                                partnerBubbleColor,
                                                                bubbleColor2,
                                                                partnerBubbleColor2,
                                                                item,
                                                                onReplyQuoteClick,
                                                                contactName,
                                                                contactImageUrl,
                                                                viewModel,
                                                                reaction,
                                                                onEmojiSelected,
                                                                onReactionDetailsClick,
                                                                showEmojiPicker,
                                                                onDismissEmojiPicker,
                                                                showFullEmojiPicker,
                                                                onOpenFullEmojiPicker,
                                                                onDismissFullEmojiPicker,
                                                                onSelectMessage,
                                                                isSelectionMode,
                                                                onOpenDocument,
                                                                onOpenCode,
                                                                onNavigateTo3DViewer,
                                                                onNavigateToContent,
                                                                onNavigateToSpark,
                                                                onNavigateToCoins,
                                                                chatId,
                                                                onNavigateToLiveMaps,
                                                                onNavigateToGames,
                                                                fontSizeMultiplier,
                                                                groupSenderName,
                                                                groupSenderIsVerified,
                                                                isGroup,
                                                                audioNextUrl,
                                                                musicPrevUrl,
                                                                musicNextUrl,
                                                                allChatMusicUrls,
                                                                loadingMediaUrl,
                                                                isMediaRequested,
                                                                onMediaLoaded,
                                                                onForceLoadMedia,
                                                                onStopRecording,
                                                                onSendText,
                                                                onShowDetachedMusicPlayer
                                                        )
                                                        }

                                                        // The avatar column appears only for other members'
                                                        // messages in a group; one-to-one chats and the
                                                        // user's own messages use the full row width for the
                                                        // bubble.
                                                        if (isGroup && !isSentByMe) {
                                                                // Keeps a small gap between the bubble and the
                                                                // avatar.
                                                                Spacer(modifier = Modifier.width(4.dp))
                                                                // The avatar scales with avatarSizeMultiplier; for
                                                                // example, 1.5 gives a 48 dp circle holding a 27 dp
                                                                // fallback icon.
                                                                Box(
                                                                modifier = Modifier
                                                                .padding(top = 4.dp, end = 8.dp)
                                                                .size(32.dp * avatarSizeMultiplier)
                                                                .clip(CircleShape)
                                                                .background(MaterialTheme.colorScheme.secondaryContainer)
                                                                .clickable {
                                                                        // The click reads senderId from the entity when
                                                                        // tapped, not from the sender fields on the list
                                                                        // item.
                                                                        val senderId = entity.senderId
                                                                        // An empty senderId is ignored, so no profile opens
                                                                        // for a message without a sender.
                                                                        if (senderId.isNotEmpty()) {
                                                                        groupMemberProfileUserId.value = senderId
                                                                        }
                                                                },
                                                        contentAlignment = Alignment.Center) {
                                                                // let returns Unit after drawing the image, which is
                                                                // not null, so the person icon is drawn only when
                                                                // groupSenderAvatarUrl is null; a URL that fails to
                                                                // load leaves the image empty rather than falling
                                                                // back to the icon.
                                                                item.groupSenderAvatarUrl?.let { url ->
                                                                AsyncImage(
                                                                        model = url,
                                                                        contentDescription = null,
                                                                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                                                                        contentScale = ContentScale.Crop
                                                                        )
                                                                        } ?: Icon(
                                                                        Icons.Default.Person,
                                                                        contentDescription = null,
                                                                        modifier = Modifier.size(18.dp * avatarSizeMultiplier),
                                                        tint = MaterialTheme.colorScheme.onSecondaryContainer
                                                                )}
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }
}
