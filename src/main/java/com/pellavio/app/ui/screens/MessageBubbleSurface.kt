/*
 * Draws one chat message bubble: a Surface whose corner shape, fill and shadow depend on the
 * sender side and media kind, wrapping a GlossyMorphBubble layer. Inside that layer the children
 * come in a fixed top-to-bottom order: an optional reply or forward header, the content
 * dispatcher, optional sky-linked and vaulted markers, the time and status row, and the reactions
 * overlay. The function holds no state of its own. Almost every parameter is passed straight to
 * one of these children. The two media callbacks are rewrapped here so children call them with no
 * arguments and get this message's mediaUrl filled in.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.MainViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Callers pass in the derived flags and colors already computed. In this function bgColor2 is used
 * only as the second color handed to GlossyMorphBubble, and bubbleColor only reaches
 * MessageMetaRow.
 */
@Composable
internal fun MessageBubbleSurface(
    message: MessageEntity,
    item: ChatListItem.Message,
    chatId: String,
    partnerName: String,
    isSelectionMode: Boolean,
    isFromMe: Boolean,
    isGifOrSticker: Boolean,
    isGlossyMorph: Boolean,
    bgColor: Color,
    bgColor2: Color,
    groupSenderName: String?,
    groupSenderIsVerified: Boolean,
    myImageProgressDelegate: State<Float>,
    myVideoProgressDelegate: State<Float>,
    scope: CoroutineScope,
    myUserDelegate: State<UserEntity?>,
    myEmail: String,
    myMac: String,
    isMediaApproved: (String) -> Boolean,
    activeLoadingMediaUrl: String?,
    nextAudioUrl: String?,
    prevMusicUrl: String?,
    nextMusicUrl: String?,
    allChatMusicUrls: List<String>,
    myAvatarUrl: String?,
    partnerAvatarUrl: String?,
    isGroup: Boolean,
    timeText: String,
    metaColor: Color,
    textColor: Color,
    isDeletedForBoth: Boolean,
    bubbleColor: Color,
    onReplyJump: () -> Unit,
    onLongClick: () -> Unit,
    onForceLoadMedia: (String?) -> Unit,
    onMediaLoaded: (String?) -> Unit,
    onDetachMusicPlayer: () -> Unit,
    onOpenDocument: (String, String) -> Unit,
    onOpenCode: (String, String) -> Unit,
    onNavigateTo3DViewer: (id: String, url: String, name: String) -> Unit,
    onNavigateToCoins: () -> Unit,
    onNavigateToSpark: (String) -> Unit,
    onNavigateToContent: (String) -> Unit,
    onNavigateToLiveMaps: (String) -> Unit,
    viewModel: MainViewModel,
    partnerId: String?,
) {
    // Only incoming messages that have a group sender name count as having a header. An outgoing
    // message never does, even in a group. For example, isFromMe = false with groupSenderName =
    // "Ann" gives true, while isFromMe = true gives false whatever the name is.
    val hasSenderHeader = !isFromMe && groupSenderName != null
    // Traced cases: outgoing gives topEnd 16, bottomEnd 16 and bottomStart 4. Incoming without a
    // header gives topEnd 16, bottomEnd 4 and bottomStart 16. Incoming with a header gives topEnd
    // 4, bottomEnd 16 and bottomStart 16. The fill is transparent for GIFs, stickers and glossy
    // bubbles, but only GIFs and stickers also lose the 1dp shadow.
    Surface(
                            // Corners are 16.dp, narrowed to 4.dp depending on the sender side and header
                            shape = RoundedCornerShape(
                                topStart = 16.dp,
                                topEnd = if (hasSenderHeader) 4.dp else 16.dp,
                                bottomEnd = if (!isFromMe && !hasSenderHeader) 4.dp else 16.dp,
                                bottomStart = if (isFromMe) 4.dp else 16.dp
                            ),
                            color = if (isGifOrSticker || isGlossyMorph) Color.Transparent else bgColor,
                            shadowElevation = if (isGifOrSticker) 0.dp else 1.dp
                        ) {
                            // When isGlossyMorph is true, the Surface above paints no color, so
                            // bgColor and bgColor2 can only reach the bubble background through
                            // this wrapper. Every following child sits inside its content lambda.
                            GlossyMorphBubble(
                                isEnabled = isGlossyMorph,
                                isFromMe = isFromMe,
                                color1 = bgColor,
                                color2 = bgColor2
                            ) {
                                // The header needs the message to be a reply or a forward. A
                                // message deleted for both sides shows no reply or forward
                                // context, even when the item still carries it.
                                if (!isDeletedForBoth && (item.replyToContent != null || item.isForwarded)) {
                                    MessageMetadataHeader(
                                        replyToContent = item.replyToContent,
                                        replyToSender = item.replyToSender,
                                        replyToMessageId = item.replyToMessageId,
                                        isForwarded = item.isForwarded,
                                        forwardedByEmail = message.forwardedByEmail,
                                        myMac = myMac,
                                        partnerName = partnerName,
                                        isFromMe = isFromMe,
                                        msgId = message.localId,
                                        onReplyJump = onReplyJump
                                    )
                                }

                                // Content is drawn even for messages deleted for both sides, and
                                // isDeletedForBoth is passed along so the dispatcher can handle
                                // that case. The link preview fields mWebUrl, mWebTitle and
                                // mMetadata come from the list item, not from the message entity.
                                // The two media lambdas capture message.mediaUrl, so a child's
                                // callback reports this bubble's URL, which may be null.
                                MessageContentDispatcher(
                                    message = message,
                                    isDeletedForBoth = isDeletedForBoth,
                                    partnerName = partnerName,
                                    myMac = myMac,
                                    mWebUrl = item.mWebUrl,
                                    mWebTitle = item.mWebTitle,
                                    isFromMe = isFromMe,
                                    activeLoadingMediaUrl = activeLoadingMediaUrl,
                                    onForceLoadMedia = { onForceLoadMedia(message.mediaUrl) },
                                    onMediaLoaded = { onMediaLoaded(message.mediaUrl) },
                                    myImageProgressDelegate = myImageProgressDelegate,
                                    myVideoProgressDelegate = myVideoProgressDelegate,
                                    isGroup = isGroup,
                                    senderIsVerified = groupSenderIsVerified,
                                    myEmail = myEmail,
                                    chatId = chatId,
                                    isMediaApproved = isMediaApproved,
                                    nextAudioUrl = nextAudioUrl,
                                    mMetadata = item.mMetadata,
                                    prevMusicUrl = prevMusicUrl,
                                    nextMusicUrl = nextMusicUrl,
                                    allChatMusicUrls = allChatMusicUrls,
                                    onDetachMusicPlayer = onDetachMusicPlayer,
                                    onOpenDocument = onOpenDocument,
                                    onOpenCode = onOpenCode,
                                    myAvatarUrl = myAvatarUrl,
                                    partnerAvatarUrl = partnerAvatarUrl,
                                    textColor = textColor,
                                    metaColor = metaColor,
                                    isGifOrSticker = isGifOrSticker,
                                    isGlossyMorph = isGlossyMorph,
                                    myUserDelegate = myUserDelegate,
                                    scope = scope,
                                    onNavigateTo3DViewer = onNavigateTo3DViewer,
                                    onNavigateToCoins = onNavigateToCoins,
                                    onNavigateToSpark = onNavigateToSpark,
                                    onNavigateToContent = onNavigateToContent,
                                    onNavigateToLiveMaps = onNavigateToLiveMaps,
                                    viewModel = viewModel,
                                    partnerId = partnerId
                                )

                                // The sky-linked and vaulted markers are independent checks. A
                                // message can show both, stacked in this order below the content
                                // and both tinted with metaColor.
                                if (item.isSkyLinked) {
                                    SkyLinkedMessageIndicator(color = metaColor)
                                }

                                if (item.isVaulted) {
                                    VaultedMessageIndicator(color = metaColor)
                                }

                                // The meta row comes after the content and markers. It receives
                                // the long-click handler, the selection-mode flag and the item's
                                // expiring-soon flag. bubbleColor is passed here apart from the
                                // bgColor used for the Surface fill.
                                MessageMetaRow(
                                    message = message,
                                    timeText = timeText,
                                    metaColor = metaColor,
                                    bubbleColor = bubbleColor,
                                    onLongClick = onLongClick,
                                    isFromMe = isFromMe,
                                    isGroup = isGroup,
                                    isSelectionMode = isSelectionMode,
                                    myAvatarUrl = myAvatarUrl,
                                    partnerAvatarUrl = partnerAvatarUrl,
                                    isExpiringSoon = item.isExpiringSoon,
                                )

                                // Reactions are the last child in the bubble. They get myMac as
                                // currentMac and the same image and video progress states that
                                // were given to the content dispatcher.
                                MessageReactionsOverlay(
                                    message = message,
                                    chatId = chatId,
                                    currentMac = myMac,
                                    myImageProgressDelegate = myImageProgressDelegate,
                                    myVideoProgressDelegate = myVideoProgressDelegate
                                )
                            }
                        }
}
