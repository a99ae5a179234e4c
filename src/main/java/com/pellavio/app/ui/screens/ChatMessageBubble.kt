package com.pellavio.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.pellavio.app.data.network.PublicContentPreview
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.markAudioPlayed
import com.pellavio.app.ui.purchase3DFile
import com.pellavio.app.ui.saveMediaToGallery
import com.pellavio.app.data.network.ThreeDFileMeta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.format.DateTimeFormatter
import java.util.Locale

// ── Building the chat list items ─────────────────────────────────────────────

/** Date header of the chat list, e.g. "Montag, 3. März 2025". */
internal val CHAT_HEADER_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", Locale.GERMAN)

/** Time below a message, e.g. "14:07". */
internal val CHAT_TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMAN)

/**
 * The chat list's items for [messages] ([buildChatItemListFromMessages]), built off the main
 * thread. Only a group has sender names to look up: an empty [groupSenderLookup] stands for a
 * one-to-one chat.
 */
internal suspend fun buildChatItemList(messages: List<MessageEntity>, myUserId: String, groupSenderLookup: Map<String, GroupSenderDisplay>): List<ChatListItem> =
    withContext(Dispatchers.Default) { buildChatItemListFromMessages(messages, groupSenderLookup.takeIf { it.isNotEmpty() }, myUserId) }

private val URL_REGEX = Regex("""(https?://|www\.)[^\s<>"]+""", RegexOption.IGNORE_CASE)

/**
 * Number of emojis when [text] holds only one to three emojis (spaces ignored), so the bubble
 * can draw them large; null for any other text.
 */
internal fun getEmojiOnlyCount(text: String): Int? {
    val trimmed = text.replace(" ", "")
    if (trimmed.isEmpty()) return null
    var count = 0
    var i = 0
    while (i < trimmed.length) {
        val cp = trimmed.codePointAt(i)
        val len = Character.charCount(cp)
        val isJoinerOrModifier = cp == 0x200D || cp == 0xFE0F || cp in 0x1F3FB..0x1F3FF || cp in 0xE0020..0xE007F
        val isEmoji = cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF ||
            cp in 0x2B00..0x2BFF || cp in 0x1F1E6..0x1F1FF || cp == 0x00A9 || cp == 0x00AE
        when {
            isJoinerOrModifier -> {
                // A joiner glues the next emoji to this one, so it is not counted again.
                if (cp == 0x200D && i + len < trimmed.length) {
                    i += len
                    i += Character.charCount(trimmed.codePointAt(i))
                    continue
                }
            }
            isEmoji -> count++
            else -> return null
        }
        i += len
    }
    return if (count in 1..3) count else null
}

/** [text] with its web links made tappable (opened in the browser). */
internal fun annotateWithLinks(text: String): AnnotatedString = buildAnnotatedString {
    var last = 0
    for (match in URL_REGEX.findAll(text)) {
        append(text.substring(last, match.range.first))
        val url = match.value.trimEnd('.', ',', ')', '!', '?')
        val target = if (url.startsWith("www.", ignoreCase = true)) "https://$url" else url
        pushLink(LinkAnnotation.Url(target, TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))))
        append(url)
        pop()
        append(match.value.substring(url.length))
        last = match.range.last + 1
    }
    append(text.substring(last))
}

// ── Content of structured messages ───────────────────────────────────────────

/** The JSON object of a structured message's content, or null for plain text. */
internal fun messageJson(message: MessageEntity): JSONObject? =
    message.content?.takeIf { it.trimStart().startsWith("{") }?.let { try { JSONObject(it) } catch (_: Exception) { null } }

/** Image URLs of a "multi_image" message (JSON array in content or mediaUrl). */
private fun multiImageUrls(message: MessageEntity): List<String> {
    val raw = listOfNotNull(message.content, message.mediaUrl).firstOrNull { it.trimStart().startsWith("[") } ?: return listOfNotNull(message.mediaUrl)
    return try {
        val arr = JSONArray(raw)
        List(arr.length()) { arr.getString(it) }
    } catch (_: Exception) { listOfNotNull(message.mediaUrl) }
}

/** File name of a document/code/3D message, from its JSON content or the URL. */
internal fun messageFileName(message: MessageEntity): String {
    val json = messageJson(message)
    return json?.optString("filename")?.takeIf { it.isNotBlank() }
        ?: json?.optString("file_name")?.takeIf { it.isNotBlank() }
        ?: message.mediaUrl?.substringAfterLast('/')?.substringBefore('?')?.takeIf { it.isNotBlank() }
        ?: "Datei"
}

private fun formatFileSize(bytes: Long): String = when {
    bytes <= 0 -> ""
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.GERMAN, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.GERMAN, "%.1f MB", bytes / (1024.0 * 1024.0))
}

/** Reactions of a message as emoji → count; a plain emoji (1:1 chat) counts once. */
internal fun parseReactionCounts(reaction: String?): List<Pair<String, Int>> {
    if (reaction.isNullOrBlank()) return emptyList()
    if (!reaction.trimStart().startsWith("{")) return listOf(reaction to 1)
    return try {
        val obj = JSONObject(reaction)
        obj.keys().asSequence().map { k -> k to (obj.optJSONArray(k)?.length() ?: 1) }.filter { it.second > 0 }.toList()
    } catch (_: Exception) { emptyList() }
}

/** The larger set behind "+". */
internal val ALL_REACTIONS = listOf(
    "👍", "👎", "❤️", "🔥", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😮", "😢", "😭", "😡", "🙏",
    "👏", "🙌", "💪", "🎉", "✨", "💯", "✅", "❌", "👀", "🤝", "🥳", "😴", "🤯", "🥰", "😇", "🤗",
)

// ── The bubble ───────────────────────────────────────────────────────────────

/**
 * What the bubble's parts need beyond the parameters [MessageBubbleSurface] hands them: the list
 * item, the font size, selection, and the actions of the chat screen.
 */
internal class BubbleHost(
    val item: ChatListItem.Message,
    val fontSizeMultiplier: Float,
    val isSelectionMode: Boolean,
    val onSelectMessage: () -> Unit,
    val onNavigateToGames: (String, String) -> Unit,
    val onReactionDetailsClick: (() -> Unit)?,
    val textColor: Color,
    val viewModel: MainViewModel,
)

internal val LocalBubbleHost = staticCompositionLocalOf<BubbleHost> { error("no message bubble") }

// The list item's quoted message, from the stored reply fields.
internal val ChatListItem.Message.replyToContent: String? get() = entity.replyToContent
internal val ChatListItem.Message.replyToSender: String? get() = entity.replyToSenderId
internal val ChatListItem.Message.replyToMessageId: String? get() = entity.replyToMessageId

// Marks that the app's messages do not carry: forwarding sends a new message, and no message is
// Sky-linked, vaulted or timed out.
internal val ChatListItem.Message.isForwarded: Boolean get() = false
internal val MessageEntity.forwardedByEmail: String? get() = null
internal val ChatListItem.Message.isSkyLinked: Boolean get() = false
internal val ChatListItem.Message.isVaulted: Boolean get() = false
internal val ChatListItem.Message.isExpiringSoon: Boolean get() = false

/** The first web link of a text message, and its title (none is stored). */
internal val ChatListItem.Message.mWebUrl: String? get() = if (entity.mediaType == "text") entity.content?.let { URL_REGEX.find(it)?.value } else null
internal val ChatListItem.Message.mWebTitle: String? get() = null

/** The JSON details of a structured message (title and artist of music, file data ...). */
internal val ChatListItem.Message.mMetadata: JSONObject? get() = messageJson(entity)

/**
 * One message bubble: sender name (groups), then [MessageBubbleSurface] with the quoted reply,
 * the content of the message's type, time with delivery state, and reactions. A long press
 * selects the message; while [showEmojiPicker] the quick reaction bar hangs above it,
 * [showFullEmojiPicker] opens all reactions. Own messages sit on the right in [bubbleColor]
 * (gradient to [bubbleColor2]), others on the left in [partnerBubbleColor].
 */
@Composable
internal fun MessageBubble(
    message: MessageEntity,
    chatId: String,
    bubbleColor: Color,
    partnerBubbleColor: Color,
    bubbleColor2: Color,
    partnerBubbleColor2: Color,
    item: ChatListItem.Message,
    onReplyQuoteClick: () -> Unit,
    contactName: String?,
    contactImageUrl: String?,
    viewModel: MainViewModel,
    reaction: String?,
    onEmojiSelected: (String) -> Unit,
    onReactionDetailsClick: (() -> Unit)?,
    showEmojiPicker: Boolean,
    onDismissEmojiPicker: () -> Unit,
    showFullEmojiPicker: Boolean,
    onOpenFullEmojiPicker: () -> Unit,
    onDismissFullEmojiPicker: () -> Unit,
    onSelectMessage: () -> Unit,
    isSelectionMode: Boolean,
    onOpenDocument: (String, String) -> Unit,
    onOpenCode: (String, String) -> Unit,
    onNavigateTo3DViewer: (String, String, String) -> Unit,
    onNavigateToContent: (String) -> Unit,
    onNavigateToSpark: (String) -> Unit,
    onNavigateToCoins: () -> Unit,
    partnerId: String,
    onNavigateToLiveMaps: (String) -> Unit,
    onNavigateToGames: (String, String) -> Unit,
    fontSizeMultiplier: Float,
    groupSenderName: String?,
    groupSenderIsVerified: Boolean,
    isGroup: Boolean,
    audioNextUrl: String?,
    musicPrevUrl: String?,
    musicNextUrl: String?,
    allChatMusicUrls: List<String>,
    loadingMediaUrl: String?,
    isMediaRequested: (String) -> Boolean,
    onMediaLoaded: (String) -> Unit,
    onForceLoadMedia: (String) -> Unit,
    onStopRecording: () -> Unit,
    onSendText: (String) -> Unit,
    onShowDetachedMusicPlayer: () -> Unit,
) {
    val myUser = viewModel.currentUser.collectAsState()
    val myId = myUser.value?.userId
    val isFromMe = if (myId != null) message.senderId == myId else message.senderId != chatId
    val isStickerLike = message.mediaType == "sticker" || message.mediaType == "gif" || item.emojiOnlyCount != null
    val bg = if (isFromMe) bubbleColor else partnerBubbleColor
    val bg2 = if (isFromMe) bubbleColor2 else partnerBubbleColor2
    val textColor = if (bg.luminance() > 0.5f) Color(0xFF111111) else Color.White
    val metaColor = textColor.copy(alpha = 0.6f)
    val autoDownload = viewModel.userPrefs.collectAsState().value.autoDownload
    // Upload progress of this own message's picture or video (1 when none is running).
    val clientId = message.clientMessageId.orEmpty()
    val imageProgress = remember(clientId) { MessageBubbleMappedFlow(viewModel.imageUploadProgress, clientId) }.collectAsState(1f)
    val videoProgress = remember(clientId) { MessageBubbleMappedFlow(viewModel.videoUploadProgress, clientId) }.collectAsState(1f)
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalAlignment = if (isFromMe) Alignment.End else Alignment.Start
    ) {
        if (showEmojiPicker && !isSelectionMode) {
            EmojiQuickBarContent(onOpenFullEmojiPicker, onEmojiSelected, onDismissEmojiPicker)()
        }
        val senderName = groupSenderName.takeIf { isGroup && !isFromMe }
        if (senderName != null) {
            Row(Modifier.padding(start = 4.dp, bottom = 1.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(senderName, fontWeight = FontWeight.Bold, fontSize = 12.sp, color = senderColor(message.senderId))
                if (groupSenderIsVerified) {
                    Spacer(Modifier.width(3.dp))
                    Icon(Icons.Default.Verified, null, Modifier.size(12.dp), tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
        // Taps and long presses on the bubble go to the row (selection, reactions); only media
        // inside take their own taps and pass long presses on as onSelectMessage.
        Box(Modifier.widthIn(max = 300.dp)) {
            CompositionLocalProvider(
                LocalBubbleHost provides BubbleHost(item, fontSizeMultiplier, isSelectionMode, onSelectMessage, onNavigateToGames, onReactionDetailsClick, textColor, viewModel)
            ) {
                MessageBubbleSurface(
                    message = message,
                    item = item,
                    chatId = chatId,
                    // The name a quote of the other side shows: the group member's, else the contact's.
                    partnerName = item.replyToSenderName ?: contactName.orEmpty(),
                    isSelectionMode = isSelectionMode,
                    isFromMe = isFromMe,
                    isGifOrSticker = isStickerLike,
                    // A second colour set in the settings turns the bubble into a gradient.
                    isGlossyMorph = !isStickerLike && bg2 != bg,
                    bgColor = bg,
                    bgColor2 = bg2,
                    groupSenderName = senderName,
                    groupSenderIsVerified = groupSenderIsVerified,
                    myImageProgressDelegate = imageProgress,
                    myVideoProgressDelegate = videoProgress,
                    scope = scope,
                    myUserDelegate = myUser,
                    myEmail = myUser.value?.fakeNumber.orEmpty(),
                    myMac = myId.orEmpty(),
                    // Own media and media the user asked for load at once; others wait for a tap
                    // unless automatic download is on.
                    isMediaApproved = { u -> isFromMe || autoDownload || isMediaRequested(u) },
                    activeLoadingMediaUrl = loadingMediaUrl,
                    nextAudioUrl = audioNextUrl,
                    prevMusicUrl = musicPrevUrl,
                    nextMusicUrl = musicNextUrl,
                    allChatMusicUrls = allChatMusicUrls,
                    myAvatarUrl = myUser.value?.profileImageUrl,
                    partnerAvatarUrl = contactImageUrl,
                    isGroup = isGroup,
                    timeText = item.formattedTime,
                    metaColor = if (isStickerLike) Color.Gray else metaColor,
                    textColor = textColor,
                    // A message deleted for both sides leaves the chat's rows altogether.
                    isDeletedForBoth = false,
                    bubbleColor = bg,
                    onReplyJump = onReplyQuoteClick,
                    onLongClick = onSelectMessage,
                    onForceLoadMedia = { url -> url?.let(onForceLoadMedia) },
                    onMediaLoaded = { url -> url?.let(onMediaLoaded) },
                    onDetachMusicPlayer = onShowDetachedMusicPlayer,
                    onOpenDocument = onOpenDocument,
                    onOpenCode = onOpenCode,
                    onNavigateTo3DViewer = onNavigateTo3DViewer,
                    onNavigateToCoins = onNavigateToCoins,
                    onNavigateToSpark = onNavigateToSpark,
                    onNavigateToContent = onNavigateToContent,
                    onNavigateToLiveMaps = onNavigateToLiveMaps,
                    viewModel = viewModel,
                    partnerId = partnerId,
                )
            }
        }
    }
    if (showFullEmojiPicker) {
        ChatFullReactionDialog(onEmojiSelected = onEmojiSelected, onDismiss = onDismissFullEmojiPicker)
    }
}

/** A stable colour per group member, for the sender line. */
private fun senderColor(senderId: String): Color {
    val palette = listOf(0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8, 0xFF4DB6AC, 0xFFF06292, 0xFF7986CB)
    return Color(palette[(senderId.hashCode() and 0x7fffffff) % palette.size])
}

/** The bubble's body: a column, over a gradient from [color1] to [color2] while [isEnabled]. */
@Composable
internal fun GlossyMorphBubble(isEnabled: Boolean, isFromMe: Boolean, color1: Color, color2: Color, content: @Composable ColumnScope.() -> Unit) {
    val background = if (isEnabled) Modifier.background(Brush.linearGradient(if (isFromMe) listOf(color1, color2) else listOf(color2, color1))) else Modifier
    Column(background.padding(8.dp), content = content)
}

/**
 * The quoted message a reply answers (a tap jumps to it), and the forwarded mark. The quote's
 * sender is "Du" for own messages, else [partnerName].
 */
@Composable
internal fun MessageMetadataHeader(
    replyToContent: String?,
    replyToSender: String?,
    replyToMessageId: String?,
    isForwarded: Boolean,
    forwardedByEmail: String?,
    myMac: String,
    partnerName: String,
    isFromMe: Boolean,
    msgId: Long,
    onReplyJump: () -> Unit,
) {
    val host = LocalBubbleHost.current
    val textColor = host.textColor
    if (isForwarded) {
        Text(if (forwardedByEmail != null) "Weitergeleitet von $forwardedByEmail" else "Weitergeleitet", fontSize = 11.sp, color = textColor.copy(alpha = 0.7f))
    }
    if (replyToContent == null && replyToMessageId == null) return
    Row(
        modifier = Modifier
            .padding(bottom = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(textColor.copy(alpha = 0.08f))
            .clickable(onClick = onReplyJump)
            .padding(end = 8.dp)
            .heightIn(min = 36.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(3.dp).height(36.dp).background(MaterialTheme.colorScheme.primary))
        Spacer(Modifier.width(6.dp))
        Column {
            val senderName = when (replyToSender) { null -> null; myMac -> "Du"; else -> partnerName.ifEmpty { null } }
            if (senderName != null) Text(senderName, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            Text(
                replyPreviewText(replyToContent, host.item.entity.replyToMediaType),
                fontSize = 12.sp, color = textColor.copy(alpha = 0.8f), maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            if (host.item.entity.replyToMediaType == "audio") QuotedAudioWaveform(host.viewModel, host.item.entity, textColor)
        }
    }
}

@Composable
internal fun SkyLinkedMessageIndicator(color: Color) {
    Text("Sky-verknüpft", fontSize = 10.sp, color = color)
}

@Composable
internal fun VaultedMessageIndicator(color: Color) {
    Text("Im Tresor", fontSize = 10.sp, color = color)
}

/** Pin, edit mark, time and (own messages) delivery state at the bubble's end. */
@Composable
internal fun ColumnScope.MessageMetaRow(
    message: MessageEntity,
    timeText: String,
    metaColor: Color,
    bubbleColor: Color,
    onLongClick: () -> Unit,
    isFromMe: Boolean,
    isGroup: Boolean,
    isSelectionMode: Boolean,
    myAvatarUrl: String?,
    partnerAvatarUrl: String?,
    isExpiringSoon: Boolean,
) {
    Row(
        modifier = Modifier.align(Alignment.End).padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (message.isPinned) {
            Icon(Icons.Default.PushPin, null, Modifier.size(11.dp), tint = metaColor)
            Spacer(Modifier.width(3.dp))
        }
        if (isExpiringSoon) Icon(Icons.Default.AccessTime, null, Modifier.size(11.dp), tint = metaColor)
        if (message.isEdited) {
            Text("bearbeitet · ", fontSize = 10.sp, color = metaColor)
        }
        Text(timeText, fontSize = 10.sp, color = metaColor)
        if (isFromMe) {
            Spacer(Modifier.width(3.dp))
            val (icon, tint) = when {
                !message.isSent && message.deliveryStatus == 0 -> Icons.Default.AccessTime to metaColor
                message.deliveryStatus >= 3 -> Icons.Default.DoneAll to Color(0xFF34B7F1)
                message.deliveryStatus == 2 -> Icons.Default.DoneAll to metaColor
                else -> Icons.Default.Done to metaColor
            }
            Icon(icon, null, Modifier.size(13.dp), tint = tint)
        }
    }
}

/** The message's reactions with their counts; in groups a tap shows who reacted. */
@Composable
internal fun MessageReactionsOverlay(
    message: MessageEntity,
    chatId: String,
    currentMac: String,
    myImageProgressDelegate: State<Float>,
    myVideoProgressDelegate: State<Float>,
) {
    val reactions = parseReactionCounts(message.reaction)
    if (reactions.isEmpty()) return
    val onDetails = LocalBubbleHost.current.onReactionDetailsClick
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.padding(top = 2.dp).clickable(enabled = onDetails != null) { onDetails?.invoke() }
    ) {
        Row(Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) {
            reactions.forEach { (emoji, count) ->
                Text(if (count > 1) "$emoji$count" else emoji, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 1.dp))
            }
        }
    }
}

/** Text of a quoted message: its text, or a label for its media type. */
internal fun replyPreviewText(content: String?, mediaType: String?): String = when (mediaType) {
    null, "text" -> content.orEmpty()
    else -> lastMessagePreview(MessageEntity(chatId = "", senderId = "", receiverId = "", content = content, mediaType = mediaType, timestamp = 0L))
}

@Composable
private fun ChatFullReactionDialog(onEmojiSelected: (String) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Reaktion wählen") },
        text = {
            LazyVerticalGrid(columns = GridCells.Fixed(6), modifier = Modifier.heightIn(max = 320.dp)) {
                items(ALL_REACTIONS) { e ->
                    Text(e, fontSize = 26.sp, modifier = Modifier.clip(CircleShape).clickable { onEmojiSelected(e) }.padding(6.dp))
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } }
    )
}

// ── Message content by type ──────────────────────────────────────────────────

/**
 * The content of [message] by its media type. Own pictures and videos show their upload progress
 * while it runs; the rest comes from the bubble ([LocalBubbleHost]).
 */
@Composable
internal fun MessageContentDispatcher(
    message: MessageEntity,
    isDeletedForBoth: Boolean,
    partnerName: String,
    myMac: String,
    mWebUrl: String?,
    mWebTitle: String?,
    isFromMe: Boolean,
    activeLoadingMediaUrl: String?,
    onForceLoadMedia: () -> Unit,
    onMediaLoaded: () -> Unit,
    myImageProgressDelegate: State<Float>,
    myVideoProgressDelegate: State<Float>,
    isGroup: Boolean,
    senderIsVerified: Boolean,
    myEmail: String,
    chatId: String,
    isMediaApproved: (String) -> Boolean,
    nextAudioUrl: String?,
    mMetadata: JSONObject?,
    prevMusicUrl: String?,
    nextMusicUrl: String?,
    allChatMusicUrls: List<String>,
    onDetachMusicPlayer: () -> Unit,
    onOpenDocument: (String, String) -> Unit,
    onOpenCode: (String, String) -> Unit,
    myAvatarUrl: String?,
    partnerAvatarUrl: String?,
    textColor: Color,
    metaColor: Color,
    isGifOrSticker: Boolean,
    isGlossyMorph: Boolean,
    myUserDelegate: State<UserEntity?>,
    scope: CoroutineScope,
    onNavigateTo3DViewer: (String, String, String) -> Unit,
    onNavigateToCoins: () -> Unit,
    onNavigateToSpark: (String) -> Unit,
    onNavigateToContent: (String) -> Unit,
    onNavigateToLiveMaps: (String) -> Unit,
    viewModel: MainViewModel,
    partnerId: String?,
) {
    val host = LocalBubbleHost.current
    val item = host.item
    val fontSizeMultiplier = host.fontSizeMultiplier
    val onSelectMessage = host.onSelectMessage
    val url = message.mediaUrl
    // A multi-picture message is asked for as a whole (its URL list).
    val mayLoad: (String) -> Boolean = { u -> isMediaApproved(u) || (url != null && isMediaApproved(url)) }
    val isLoading: (String) -> Boolean = { u -> activeLoadingMediaUrl == u || (url != null && activeLoadingMediaUrl == url) }
    val onLoaded: (String) -> Unit = { onMediaLoaded() }
    val onForce: (String) -> Unit = { onForceLoadMedia() }
    val progress = when (message.mediaType) {
        "image", "circle_image", "multi_image" -> myImageProgressDelegate.value
        "video", "circle_video" -> myVideoProgressDelegate.value
        else -> 1f
    }
    if (isFromMe && progress < 1f) {
        // -1: the video is still being prepared.
        if (progress < 0f) LinearProgressIndicator(Modifier.width(200.dp).padding(bottom = 4.dp), color = textColor)
        else LinearProgressIndicator(progress = { progress }, modifier = Modifier.width(200.dp).padding(bottom = 4.dp), color = textColor)
    }
    when (message.mediaType) {
        "image", "circle_image" -> if (url != null) {
            ChatImageContent(url, chatId, viewModel, mayLoad(url), isLoading(url), onLoaded, onForce, onLongPress = onSelectMessage, message = message, isGroup = isGroup)
            ChatCaption(message, textColor, fontSizeMultiplier)
        }
        "multi_image" -> {
            val urls = multiImageUrls(message)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                urls.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        row.forEach { u ->
                            Box(Modifier.size(130.dp)) {
                                ChatImageContent(u, chatId, viewModel, mayLoad(u), isLoading(u), onLoaded, onForce, square = true, onLongPress = onSelectMessage, message = message, isGroup = isGroup)
                            }
                        }
                    }
                }
            }
        }
        "sticker", "gif" -> if (url != null) {
            AsyncImage(model = viewModel.toAbsoluteUrl(url), contentDescription = message.mediaType, modifier = Modifier.size(150.dp), contentScale = ContentScale.Fit)
        }
        "video", "circle_video" -> if (url != null) {
            ChatVideoContent(message, url, isGroup, viewModel, circle = message.mediaType == "circle_video", onLongPress = onSelectMessage)
            ChatCaption(message, textColor, fontSizeMultiplier)
        }
        "audio" -> if (url != null) {
            ChatAudioContent(message, url, chatId, isGroup, viewModel, textColor, nextUrl = nextAudioUrl)
        }
        "audio_music" -> if (url != null) {
            MusicMessagePlayer(
                viewModel, url, mMetadata?.optString("title")?.takeIf { it.isNotBlank() } ?: messageFileName(message),
                mMetadata?.optString("artist").orEmpty(), item.formattedTime, prevMusicUrl, nextMusicUrl, allChatMusicUrls,
                host.isSelectionMode, onDetachMusicPlayer,
            )
        }
        "document", "pdf", "file" -> {
            val name = messageFileName(message)
            val size = messageJson(message)?.optLong("file_size") ?: 0L
            ChatFileCard(Icons.AutoMirrored.Filled.InsertDriveFile, name, formatFileSize(size), textColor, enabled = url != null) {
                if (url != null) onOpenDocument(viewModel.toAbsoluteUrl(url), name)
            }
        }
        "code" -> {
            val json = messageJson(message)
            val name = messageFileName(message)
            val codeUrl = json?.optString("url")?.takeIf { it.isNotBlank() } ?: url
            Column {
                ChatFileCard(Icons.Default.Code, name, "Code", textColor, enabled = codeUrl != null) {
                    if (codeUrl != null) onOpenCode(viewModel.toAbsoluteUrl(codeUrl), name)
                }
                json?.optString("preview")?.takeIf { it.isNotBlank() }?.let { preview ->
                    CodeMessageCardContent(name, preview, json.optBoolean("truncated"))
                }
            }
        }
        "3dprint", "3d" -> {
            val json = messageJson(message)
            val name = messageFileName(message)
            val fileUrl = json?.optString("file_url")?.takeIf { it.isNotBlank() } ?: url
            val texture = json?.optString("texture_url").orEmpty()
            val preview = json?.optString("preview_url")?.takeIf { it.isNotBlank() }
            val price = json?.optInt("price", 0) ?: 0
            // A priced file of someone else is paid for first; own and free files open at once.
            var paid by remember(message.localId) { mutableStateOf(isFromMe || price <= 0) }
            val showPayDialog = remember { mutableStateOf(false) }
            val isPaying = remember { mutableStateOf(false) }
            val payError = remember { mutableStateOf<String?>(null) }
            val context = LocalContext.current
            Column {
                if (preview != null) {
                    AsyncImage(model = viewModel.toAbsoluteUrl(preview), contentDescription = name, modifier = Modifier.size(200.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ChatFileCard(Icons.Default.ViewInAr, name, if (price > 0) "$price Styx" else "3D-Datei", textColor, enabled = fileUrl != null) {
                        if (fileUrl == null) return@ChatFileCard
                        if (paid) onNavigateTo3DViewer(viewModel.toAbsoluteUrl(fileUrl), name, texture) else showPayDialog.value = true
                    }
                    if (!paid) {
                        IconButton(onClick = { showPayDialog.value = true }) { ThreeDFileCardIcon(isPaid = true) }
                    }
                }
            }
            if (showPayDialog.value && fileUrl != null) {
                val meta = ThreeDFileMeta(
                    fileUrl = viewModel.toAbsoluteUrl(fileUrl), previewUrl = preview.orEmpty(), filename = name,
                    fileSize = json?.optLong("file_size") ?: 0L, textureUrl = texture.ifBlank { null }, price = price
                )
                val styx = myUserDelegate.value?.styx ?: 0
                Dialog(onDismissRequest = { if (!isPaying.value) showPayDialog.value = false }) {
                    ThreeDFileCardSurface(
                        meta = meta,
                        hasEnough = styx >= price,
                        currentUserStyx = styx,
                        payError = payError,
                        onPurchase = { onSuccess ->
                            val id = message.messageId
                            if (id == null) {
                                isPaying.value = false
                                payError.value = "Nachricht noch nicht zugestellt"
                            } else viewModel.purchase3DFile(id, onSuccess = { paid = true; onSuccess() }, onError = { err -> isPaying.value = false; payError.value = err })
                        },
                        context = context,
                        onNavigateToCoins = onNavigateToCoins,
                        showPayDialog = showPayDialog,
                        isPaying = isPaying
                    )
                }
            }
        }
        "call" -> {
            val json = messageJson(message)
            val type = json?.optString("type").orEmpty()
            val duration = json?.optInt("duration", 0) ?: 0
            val label = when (type) {
                "missed" -> if (isFromMe) "Nicht angenommen" else "Verpasster Anruf"
                "no_answer" -> "Nicht angenommen"
                "rejected", "declined" -> "Abgelehnt"
                else -> if (duration > 0) "Anruf · ${formatCallDuration(duration)}" else "Anruf"
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Call, null, Modifier.size(18.dp), tint = if (type == "missed") Color(0xFFF44336) else textColor)
                Spacer(Modifier.width(6.dp))
                Text(label, color = textColor, fontSize = (14 * fontSizeMultiplier).sp)
            }
        }
        "location", "live_location" -> {
            val json = messageJson(message)
            val lat = json?.optDouble("lat")
            val lng = json?.optDouble("lng")
            val context = LocalContext.current
            Row(
                Modifier.clickable {
                    if (message.mediaType == "live_location") onNavigateToLiveMaps(chatId)
                    else if (lat != null && lng != null && !lat.isNaN() && !lng.isNaN()) {
                        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng"))) } catch (_: Exception) { }
                    }
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.LocationOn, null, tint = Color(0xFF009688))
                Spacer(Modifier.width(6.dp))
                Text(
                    json?.optString("address")?.takeIf { it.isNotBlank() } ?: if (message.mediaType == "live_location") "Live-Standort" else (message.content ?: "Standort"),
                    color = textColor, fontSize = (14 * fontSizeMultiplier).sp
                )
            }
        }
        "game_invite" -> {
            val json = messageJson(message)
            val game = json?.optString("game_type").orEmpty()
            Row(Modifier.clickable { host.onNavigateToGames(partnerId.orEmpty(), game) }, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.SportsEsports, null, tint = Color(0xFF4CAF50))
                Spacer(Modifier.width(6.dp))
                Text(json?.optString("text")?.takeIf { it.isNotBlank() } ?: "Spiel-Einladung${if (game.isNotEmpty()) ": $game" else ""}", color = textColor)
            }
        }
        "spark" -> {
            val id = messageJson(message)?.optString("spark_id") ?: message.content.orEmpty()
            Text("✨ Spark ansehen", color = textColor, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onNavigateToSpark(id) })
        }
        "content" -> {
            val id = messageJson(message)?.optString("content_id") ?: message.content.orEmpty()
            Text("📰 Beitrag öffnen", color = textColor, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onNavigateToContent(id) })
        }
        "poll" -> ChatPollContent(message, viewModel, textColor)
        else -> {
            ChatTextContent(message, item, textColor, fontSizeMultiplier)
            LetheLinkPreview(viewModel, message.content, textColor)
        }
    }
}

/** Title and creator of the app content that the first lethe:// link in [text] names. */
@Composable
private fun LetheLinkPreview(viewModel: MainViewModel, text: String?, textColor: Color) {
    val contentId = remember(text) {
        text?.let { firstLink(it) }?.let { Uri.parse(it) }?.takeIf { it.scheme == "lethe" }
            ?.let { u -> if (u.host == "post") u.getQueryParameter("C") ?: u.getQueryParameter("c") else u.getQueryParameter("id") }
    } ?: return
    val lethePreview = remember(contentId) { mutableStateOf<PublicContentPreview?>(null) }
    LaunchedEffect(contentId) { fetchLethePreview(viewModel, contentId, lethePreview) }
    lethePreview.value?.let { p ->
        Text(p.title ?: "Spark", fontWeight = FontWeight.SemiBold, color = textColor)
        Text("@" + (p.creatorUsername ?: p.creatorName ?: "Lethe"), fontSize = 12.sp, color = textColor.copy(alpha = 0.7f))
    }
}

@Composable
private fun ChatTextContent(message: MessageEntity, item: ChatListItem.Message, textColor: Color, fontSizeMultiplier: Float) {
    val text = message.content.orEmpty()
    val emojiCount = item.emojiOnlyCount
    // History no key opened (yet) keeps its ciphertext, for a later key; it shows as undecryptable.
    if (text.startsWith("v2:") || text.startsWith("v3:")) {
        Text("🔐 [Nachricht konnte nicht entschlüsselt werden]", color = textColor, fontSize = (15 * fontSizeMultiplier).sp)
    } else if (emojiCount != null) {
        Text(text, fontSize = (when (emojiCount) { 1 -> 48; 2 -> 38; else -> 30 } * fontSizeMultiplier).sp)
    } else {
        val annotated = item.annotatedContent ?: AnnotatedString(text)
        Text(annotated, color = textColor, fontSize = (15 * fontSizeMultiplier).sp)
    }
}

/** Caption of an image or video (plain text in content, if any). */
@Composable
private fun ChatCaption(message: MessageEntity, textColor: Color, fontSizeMultiplier: Float) {
    val caption = message.content?.takeIf { it.isNotBlank() && !it.trimStart().startsWith("{") && !it.trimStart().startsWith("[") } ?: return
    Text(caption, color = textColor, fontSize = (14 * fontSizeMultiplier).sp, modifier = Modifier.padding(top = 4.dp))
}

@Composable
private fun ChatFileCard(icon: androidx.compose.ui.graphics.vector.ImageVector, name: String, subtitle: String, textColor: Color, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(textColor.copy(alpha = 0.08f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(8.dp)
            .widthIn(min = 180.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(32.dp), tint = textColor)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f, fill = false)) {
            Text(name, color = textColor, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 14.sp)
            if (subtitle.isNotEmpty()) Text(subtitle, color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
        }
    }
}

/**
 * An image of a message. Until it may load, a tap target asks for it ([onForceLoadMedia]); a tap
 * on the loaded image opens it full screen with share and download.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatImageContent(
    url: String,
    chatId: String,
    viewModel: MainViewModel,
    mayLoad: Boolean,
    isLoading: Boolean,
    onMediaLoaded: (String) -> Unit,
    onForceLoadMedia: (String) -> Unit,
    square: Boolean = false,
    onLongPress: () -> Unit = {},
    message: MessageEntity? = null,
    isGroup: Boolean = false,
) {
    var fullscreen by remember { mutableStateOf(false) }
    val model = remember(url, chatId) {
        viewModel.mediaCache.getCachedPathForChat(url, chatId, "image")?.let { File(it) } ?: viewModel.toAbsoluteUrl(url)
    }
    val modifier = if (square) Modifier.fillMaxSize() else Modifier.widthIn(max = 260.dp).heightIn(min = 80.dp, max = 320.dp)
    if (!mayLoad) {
        Box(
            modifier.size(if (square) 130.dp else 200.dp).clip(RoundedCornerShape(8.dp)).background(Color.Gray.copy(alpha = 0.3f)).clickable { onForceLoadMedia(url) },
            contentAlignment = Alignment.Center
        ) {
            if (isLoading) CircularProgressIndicator(Modifier.size(28.dp))
            else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Download, null)
                Text("Bild laden", fontSize = 12.sp)
            }
        }
        return
    }
    AsyncImage(
        model = model,
        contentDescription = "Bild",
        contentScale = ContentScale.Crop,
        onSuccess = { onMediaLoaded(url) },
        modifier = modifier.clip(RoundedCornerShape(8.dp)).combinedClickable(onClick = { fullscreen = true }, onLongClick = onLongPress)
    )
    if (fullscreen) {
        ChatFullscreenImage(url = viewModel.toAbsoluteUrl(url), model = model, viewModel = viewModel, chatId = chatId, onDismiss = { fullscreen = false }, message = message, isGroup = isGroup)
    }
}

/**
 * An image over the whole screen, with share and the photo menu ([DropdownMenuContent]: save to
 * gallery, in groups the media info). Without its [message] the picture stands alone.
 */
@Composable
internal fun ChatFullscreenImage(url: String, model: Any, viewModel: MainViewModel, chatId: String, onDismiss: () -> Unit, message: MessageEntity? = null, isGroup: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val msg = message ?: remember(url) { MessageEntity(chatId = chatId, senderId = "", receiverId = "", content = null, mediaUrl = url, mediaType = "image", timestamp = 0L) }
    val showPhotoMenu = remember { mutableStateOf(false) }
    val showMediaInfo = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
            AsyncImage(model = model, contentDescription = null, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
            Row(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Box {
                    IconButton(onClick = { showPhotoMenu.value = true }) { Icon(Icons.Default.MoreVert, "Mehr", tint = Color.White) }
                    DropdownMenu(expanded = showPhotoMenu.value, onDismissRequest = { showPhotoMenu.value = false }) {
                        DropdownMenuContent(viewModel, url, msg, isGroup, showPhotoMenu, showMediaInfo)
                    }
                }
                IconButton(onClick = { scope.launch { ShareFileAction(context, url).invoke(this) } }) { Icon(Icons.Default.Share, "Teilen", tint = Color.White) }
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Schließen", tint = Color.White) }
            }
        }
    }
    if (showMediaInfo.value) ChatMediaInfoDialog(msg, url, viewModel) { showMediaInfo.value = false }
}

/** Video thumbnail with a play button; playing opens the player full screen. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatVideoContent(message: MessageEntity, url: String, isGroup: Boolean, viewModel: MainViewModel, circle: Boolean, onLongPress: () -> Unit) {
    var playing by remember { mutableStateOf(false) }
    val thumbs by viewModel.videoThumbnailMap.collectAsState()
    LaunchedEffect(url) { if (thumbs[url] == null) viewModel.loadVideoThumbnailFromUrl(url) }
    val shape = if (circle) CircleShape else RoundedCornerShape(8.dp)
    Box(
        Modifier.size(if (circle) 180.dp else 220.dp, if (circle) 180.dp else 150.dp).clip(shape).background(Color.Black)
            .combinedClickable(onClick = { playing = true }, onLongClick = onLongPress),
        contentAlignment = Alignment.Center
    ) {
        thumbs[url]?.let { bmp ->
            androidx.compose.foundation.Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Surface(shape = CircleShape, color = Color.Black.copy(alpha = 0.5f)) {
            Icon(Icons.Default.PlayArrow, "Abspielen", tint = Color.White, modifier = Modifier.size(44.dp).padding(6.dp))
        }
    }
    if (playing) ChatVideoPlayerDialog(url, message.chatId, viewModel, message, isGroup) { playing = false }
}

/**
 * Plays a chat video full screen ([MessageBubbleVideoContent]: cached file if present, else
 * streamed; share, save, media info). Without its [message] (not loaded) the video stands alone.
 */
@Composable
internal fun ChatVideoPlayerDialog(url: String, chatId: String, viewModel: MainViewModel, message: MessageEntity? = null, isGroup: Boolean = false, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val msg = message ?: remember(url) { MessageEntity(chatId = chatId, senderId = "", receiverId = "", content = null, mediaUrl = url, mediaType = "video", timestamp = 0L) }
    val showPlayer = remember { mutableStateOf(true) }
    val showInfo = remember { mutableStateOf(false) }
    LaunchedEffect(showPlayer.value) { if (!showPlayer.value) onDismiss() }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        MessageBubbleVideoContent(msg, viewModel.toAbsoluteUrl(url), viewModel, scope, isGroup, showInfo, showPlayer).Content()
    }
    if (showInfo.value) ChatMediaInfoDialog(msg, url, viewModel) { showInfo.value = false }
}

/** What the message tells of a picture or video: when and by whom it was sent, and its file. */
@Composable
internal fun ChatMediaInfoDialog(message: MessageEntity, url: String, viewModel: MainViewModel, onDismiss: () -> Unit) {
    val date = remember(message.timestamp) {
        java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN).format(java.util.Date(message.timestamp))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Medien-Info") },
        text = {
            Column {
                Text("Gesendet: $date")
                Text(if (message.senderId == viewModel.myId) "Von: dir" else "Von: ${message.senderId}")
                Text("Datei: ${url.substringAfterLast('/').substringBefore('?')}")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } }
    )
}

/** Hands a chat video to the system's share sheet. */
internal suspend fun LaunchVideo(context: android.content.Context, videoUrl: String) {
    if (!quickShareMediaFile(videoUrl, "video", context)) Toast.makeText(context, "Teilen fehlgeschlagen", Toast.LENGTH_SHORT).show()
}

/** The video player's menu ([VideoDropdownMenuContent]). */
@Composable
internal fun VideoMenuItems(
    viewModel: MainViewModel,
    videoUrl: String,
    message: MessageEntity,
    isGroup: Boolean,
    showVideoMenu: MutableState<Boolean>,
    showVideoMediaInfo: MutableState<Boolean>,
) {
    VideoDropdownMenuContent(viewModel, videoUrl, message, isGroup, showVideoMenu, showVideoMediaInfo)()
}

/** Saves a chat picture or video into the device's gallery, in the background. */
internal fun MainViewModel.saveMediaToGallery(url: String?, chatId: String, isVideo: Boolean) {
    if (url == null) return
    viewModelScope.launch { saveMediaToGallery(url, isVideo, chatId) }
}

/**
 * Player row of a voice message: play/pause, its waveform as progress, length and speed; at its end
 * the chat's next voice message plays.
 */
@Composable
private fun ChatAudioContent(
    message: MessageEntity,
    url: String,
    chatId: String,
    isGroup: Boolean,
    viewModel: MainViewModel,
    textColor: Color,
    nextUrl: String?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var player by remember { mutableStateOf<ExoPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    // The progress bar seeks on taps and drags (AudioSeekHandler), which writes these states.
    val progressState = remember { mutableStateOf(0f) }
    var progress by progressState
    val isPrepared = remember { mutableStateOf(false) }
    val currentSec = remember { mutableStateOf(0) }
    var durationMs by remember { mutableStateOf(0L) }
    var preparing by remember { mutableStateOf(false) }
    val playbackSpeed = remember { mutableStateOf(1f) }
    val waveforms by viewModel.waveformMap.collectAsState()
    DisposableEffect(url) { onDispose { player?.release(); player = null } }
    LaunchedEffect(url) { withContext(Dispatchers.IO) { requestWaveformIfNeeded(viewModel.waveformMap.value[url] == null, viewModel, url) } }
    LaunchedEffect(player, isPrepared.value, playbackSpeed.value) { player?.let { applyPlaybackSpeed(it, isPrepared, playbackSpeed) } }
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            player?.let { p ->
                if (p.duration > 0) {
                    durationMs = p.duration
                    progress = p.currentPosition.toFloat() / p.duration
                }
            }
            delay(200)
        }
    }
    val requestedAudio by viewModel.playAudioRequest.collectAsState()
    val toggle: () -> Unit = {
        val p = player
        if (p != null) {
            if (p.isPlaying) p.pause() else p.play()
        } else if (!preparing) {
            preparing = true
            scope.launch {
                val source = viewModel.resolveAudioPlaybackSource(url, message.mediaType, chatId, isGroup, message.senderId)
                preparing = false
                if (source == null) {
                    Toast.makeText(context, "Audio nicht verfügbar", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val exo = ExoPlayer.Builder(context).build()
                exo.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(playing: Boolean) { isPlaying = playing }
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_READY) isPrepared.value = true
                        if (state == Player.STATE_ENDED) {
                            progress = 0f
                            exo.seekTo(0)
                            exo.pause()
                            // A voice message hands over to the next one of the chat.
                            if (nextUrl != null) viewModel.requestPlayAudio(nextUrl)
                        }
                    }
                })
                val mediaUri = if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)
                exo.setMediaItem(MediaItem.fromUri(mediaUri))
                exo.prepare()
                exo.play()
                player = exo
                if (message.mediaType == "audio" && message.senderId != viewModel.myId && !message.isAudioPlayed) {
                    viewModel.markAudioPlayed(url, message.messageId, if (isGroup) chatId else null)
                }
            }
        }
    }
    // Another message asked to be played next (end of the previous voice message).
    LaunchedEffect(requestedAudio) {
        if (requestedAudio == url) {
            viewModel.requestPlayAudio(null)
            if (player?.isPlaying != true) toggle()
        }
    }
    Column(Modifier.widthIn(min = 200.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = toggle, modifier = Modifier.size(40.dp)) {
                if (preparing) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = textColor)
                else Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, if (isPlaying) "Pause" else "Abspielen", tint = textColor)
            }
            Column(Modifier.weight(1f)) {
                val seekable = player?.let { Modifier.pointerInput(it, AudioSeekHandler(it, isPrepared, progressState, currentSec)) } ?: Modifier
                val waveform = waveforms[url]
                if (waveform == null) {
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().then(seekable), color = textColor, trackColor = textColor.copy(alpha = 0.25f))
                } else Canvas(Modifier.fillMaxWidth().height(24.dp).then(seekable).semantics { contentDescription = "Wellenform der Sprachnachricht" }) {
                    // The played part of the bars in full colour, the rest faded.
                    val step = size.width / waveform.segmentCount
                    for (i in 0 until waveform.segmentCount) {
                        val h = (waveform.amplitudes[i].coerceIn(0f, 1f) * size.height).coerceAtLeast(2.dp.toPx())
                        val color = if (i < progress * waveform.segmentCount) textColor else textColor.copy(alpha = 0.35f)
                        drawRoundRect(color, Offset(i * step, (size.height - h) / 2f), Size(step * 0.6f, h), CornerRadius(step * 0.3f))
                    }
                }
                Text(
                    if (durationMs > 0) formatCallDuration((durationMs / 1000).toInt()) else if (message.isAudioPlayed || message.senderId == viewModel.myId) "Sprachnachricht" else "Neue Sprachnachricht",
                    fontSize = 10.sp, color = textColor.copy(alpha = 0.7f), modifier = Modifier.padding(top = 2.dp)
                )
            }
            // Each tap moves on to the next speed: 1× → 1,5× → 2× → 1×.
            TextButton(onClick = { playbackSpeed.value = if (playbackSpeed.value >= 2f) 1f else playbackSpeed.value + 0.5f }) {
                Text(playbackSpeed.value.toString().removeSuffix(".0").replace('.', ',') + "×", color = textColor, fontSize = 12.sp)
            }
        }
    }
}

/** Downloads a bought or free 3D file into the public Downloads folder (system download manager). */
internal fun triggerDownload(meta: ThreeDFileMeta, context: android.content.Context) {
    try {
        val dm = context.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        val request = android.app.DownloadManager.Request(Uri.parse(meta.fileUrl))
            .setTitle(meta.filename.ifBlank { "3D-Datei" })
            .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, meta.filename.ifBlank { "model.stl" })
        dm.enqueue(request)
        Toast.makeText(context, "Download gestartet", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Download fehlgeschlagen: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
