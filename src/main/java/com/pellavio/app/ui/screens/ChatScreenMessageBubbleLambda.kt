/*
 * Supplies the click logic of a chat message bubble: an sRGB linearisation helper for colour math,
 * a parser for JSON lists of media URLs, four pairs of menu handlers and two link launchers. None
 * of the methods reads the constructor properties; each works only on its arguments. The menu
 * handlers write into Compose state holders passed in by the caller, so the caller owns that state
 * and sees each change on its next recomposition. Links open either through a caller callback or
 * through an ACTION_VIEW intent whose launch failures are silently ignored.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

// The message bubble's click and state handlers. It holds the captured values of
// the bubble, a colour helper, a URL parser, and the link and callback handlers.
class ChatScreenMessageBubbleLambda(private val isGlossyMorph: Boolean, private val isGifOrSticker: Boolean, private val bgColor: Long, private val bgColor2: Long, private val groupSenderName: String?, private val message: MessageEntity, private val precomputedItem: ChatListItem.Message, private val partnerId: String, private val partnerName: String, private val onReplyJump: (() -> Unit)?, private val viewModel: MainViewModel, private val chatId: String, private val isGroup: Boolean, private val isSelectionMode: Boolean, private val onLongClick: () -> Unit, private val isFromMe: Boolean, private val isMediaApproved: (String) -> Boolean, private val onForceLoadMedia: (String) -> Unit, private val activeLoadingMediaUrl: String?, private val onMediaLoaded: (String) -> Unit, private val metaColor: Long, private val timeText: String, private val myAvatarUrl: String?, private val partnerAvatarUrl: String?, private val nextAudioUrl: String?, private val prevMusicUrl: String?, private val nextMusicUrl: String?, private val allChatMusicUrls: List<String>, private val onDetachMusicPlayer: (() -> Unit)?, private val onOpenDocument: (String, String) -> Unit, private val onOpenCode: (String, String) -> Unit, private val textColor: Long, private val bubbleColor: Long, private val onNavigateTo3DViewer: (String, String, String) -> Unit, private val onNavigateToCoins: () -> Unit, private val onNavigateToSpark: (String) -> Unit, private val onNavigateToContent: (String) -> Unit, private val onNavigateToLiveMaps: (String) -> Unit, private val groupSenderIsVerified: Boolean, private val myImageProgressDelegate: State<Float>, private val myVideoProgressDelegate: State<Float>, private val scope: CoroutineScope, private val myUserDelegate: State<UserEntity?>) {

    // Converts an sRGB channel value to linear light.
    private fun linearize(channel: Double): Double {
        // Expects a channel in 0..1; values at or below the 0.04045 threshold use the linear
        // segment, e.g. 0.04 gives about 0.0031.
        if (channel <= 0.04045) {
            return channel / 12.92
        }
        // Above the threshold the power curve applies, e.g. 0.5 gives (0.555 / 1.055)^2.4, about
        // 0.214.
        return Math.pow((channel + 0.055) / 1.055, 2.4)
    }

    // Parses a JSON array of URLs; relative paths get the server address prepended.
    private fun parseUrls(json: String): List<String>? {
        try {
            // JSONArray throws on malformed input, and the empty catch below turns that into a
            // null result.
            val array = JSONArray(json)
            val urls = List(array.length()) { array.getString(it) }
                .map { if (!it.startsWith("http")) "https://app.example$it" else it }
            // An empty array also yields null, so callers only ever get a non-empty list or null.
            if (urls.isNotEmpty()) {
                return urls
            }
        } catch (e: Exception) {}
        return null
    }

    private fun toggleMenu1(isSelectionMode: Boolean, showMorphMenu: MutableState<Boolean>, audioTrailingIcon: MutableState<Boolean>){
        // A tap while the morph menu is open only closes it, and nothing opens during selection
        // mode.
        if (showMorphMenu.value) {
                showMorphMenu.value = false
            } else if (!isSelectionMode) {
                audioTrailingIcon.value = true
            }
    }

    private fun setAndInvoke1(onDeleteForEveryone: () -> Unit, showMorphMenu: MutableState<Boolean>){
        // The menu flag is set before the callback runs, so the callback sees the menu as open.
        showMorphMenu.value = true
                onDeleteForEveryone()
    }

    private fun toggleMenu2(isSelectionMode: Boolean, showMorphMenu: MutableState<Boolean>, selectedIndex: MutableIntState, showReactionPicker: MutableState<Boolean>){
        if (showMorphMenu.value) {
                showMorphMenu.value = false
            } else if (!isSelectionMode) {
                // The first option, index 0, is preselected before the picker is shown.
                selectedIndex.intValue = 0
                showReactionPicker.value = true
            }
    }

    private fun setAndInvoke2(onDeleteForEveryone: () -> Unit, showMorphMenu: MutableState<Boolean>){
        showMorphMenu.value = true
                onDeleteForEveryone()
    }

    private fun toggleMenu3(isSelectionMode: Boolean, rowIdx: Int, itemIdx: Int, showMorphMenu: MutableState<Boolean>, selectedIndex: MutableIntState, showReactionPicker: MutableState<Boolean>){
        if (showMorphMenu.value) {
                showMorphMenu.value = false
            } else if (!isSelectionMode) {
                // Two items per row
                selectedIndex.intValue = rowIdx * 2 + itemIdx
                // For example, row 1, item 1 gives index 3.
                showReactionPicker.value = true
            }
    }

    private fun setAndInvoke3(onDeleteForEveryone: () -> Unit, showMorphMenu: MutableState<Boolean>){
        showMorphMenu.value = true
                onDeleteForEveryone()
    }

    private fun toggleMenu4(isSelectionMode: Boolean, showMorphMenu: MutableState<Boolean>, infoTrailingIcon: MutableState<Boolean>){
        if (showMorphMenu.value) {
                showMorphMenu.value = false
            } else if (!isSelectionMode) {
                infoTrailingIcon.value = true
            }
    }

    private fun setAndInvoke4(onDeleteForEveryone: () -> Unit, showMorphMenu: MutableState<Boolean>){
        showMorphMenu.value = true
                onDeleteForEveryone()
    }

    private fun openLink(contentId: String?, contentType: String?, uniqueUrl: String?, context: Context, showPreview: MutableState<Boolean>){
        // The in-app preview needs both an id and a type; if either is missing, the raw URL is
        // opened instead.
        if (contentId != null && contentType != null) {
                        showPreview.value = true
                    } else {
                        // Blank URLs are skipped without any action.
                        if (uniqueUrl!!.isNotBlank()) {
                            try { 
                                // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity
                                // context; a failure such as no app handling the URI is swallowed.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uniqueUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) 
                            } catch(e:Exception){}
                        }
                    }
    }

    private fun openOrCallback(isRebornLink: Boolean, context: Context, processedUrl: String, isPsychicMessage: Boolean, onTriggerCapacityHook: ((String) -> Unit)?, currentPsychicId: String, isInAppBrowser: Boolean, onOpenInAppBrowser: ((String) -> Unit)?){
        // Branches are tried in order. Reborn links always go to an external viewer. Next, psychic
        // messages go to the capacity hook with currentPsychicId. Other links then go to the
        // in-app browser when not already inside it.
        if (isRebornLink) {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(processedUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {}
            } else if (isPsychicMessage && onTriggerCapacityHook != null) {
                onTriggerCapacityHook(currentPsychicId)
            } else if (!isPsychicMessage && !isInAppBrowser && onOpenInAppBrowser != null) {
                // The in-app browser receives processedUrl.
                onOpenInAppBrowser(processedUrl)
            } else {
                // This fallback runs when no callback applies, e.g. a psychic message without a
                // hook, or a link opened while already in the in-app browser.
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(processedUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {}
            }
    }
}
