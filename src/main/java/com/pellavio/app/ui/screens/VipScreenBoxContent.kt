/*
 * Lays out the discussion screen's three pages and connects each page's callbacks to shared state
 * holders and to the view model. The category list writes the expanded root, expanded sub and
 * selected leaf ids. The thread grid reads the selected leaf id, and the chat page reads the
 * selected thread, so choosing items in one page drives what the next page shows. Thread lists
 * come from the shared threadsByCategory map, which the delete callback also updates in place.
 * Moving between pages happens only through the diskussionenSlide value, which this code reads but
 * never changes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.VipCategoryResponse
import com.pellavio.app.data.network.VipThreadMessageResponse
import com.pellavio.app.data.network.VipThreadResponse
import com.pellavio.app.ui.MainViewModel
import kotlin.math.roundToInt

/**
 * Three full-size pages (categories, threads, thread chat) laid side by side and
 * slid horizontally by [diskussionenSlide] in units of the available width.
 */
@Composable
internal fun BoxWithConstraintsScope.VipScreenBoxContent(
    diskussionenSlide: Animatable<Float, AnimationVector1D>,
    childrenByParent: SnapshotStateMap<String, List<VipCategoryResponse>>,
    threadsByCategory: SnapshotStateMap<String, List<VipThreadResponse>>,
    viewModel: MainViewModel,
    vipCategories: State<List<VipCategoryResponse>>,
    expandedRootId: MutableState<String?>,
    expandedSubId: MutableState<String?>,
    vipSubscribedCategories: State<Set<String>>,
    selectedLeafCategoryId: MutableState<String?>,
    createThreadCategoryId: MutableState<String?>,
    showCreateThread: MutableState<Boolean>,
    currentUser: State<UserEntity?>,
    selectedVipThread: MutableState<VipThreadResponse?>,
    showEditThreadDialog: MutableState<VipThreadResponse?>,
    editThreadTitle: MutableState<String>,
    vipThreadMessages: State<List<VipThreadMessageResponse>>,
    threadMessageInput: MutableState<String>
) {
    // Each page's x offset is (page index − slide) × w pixels. With w = 1080 and slide 0.5, page 0
    // sits at −540 and page 1 at 540, so both are partly visible during the animation.
    val w = constraints.maxWidth.toFloat()
    Box(
        modifier = Modifier.fillMaxSize().offset { IntOffset(((0f - diskussionenSlide.value) * w).roundToInt(), 0) },
        contentAlignment = Alignment.TopStart
    ) {
        // Tapping the already expanded root or sub id collapses it to null, and tapping any other
        // id replaces it. The create callback stores the category id before it sets
        // showCreateThread, so the dialog opens with its target already set. Subscription is
        // toggled by asking the view model for the category's current state.
        HoneycombDiskussionenList(
            vipCategories.value,
            expandedRootId.value,
            expandedSubId.value,
            childrenByParent,
            threadsByCategory,
            vipSubscribedCategories.value,
            { id -> expandedRootId.value = if (expandedRootId.value == id) null else id },
            { id -> expandedSubId.value = if (expandedSubId.value == id) null else id },
            { id -> selectedLeafCategoryId.value = id },
            { catId -> createThreadCategoryId.value = catId; showCreateThread.value = true },
            { cat ->
                if (viewModel.isVipCategorySubscribed(cat.id)) viewModel.unsubscribeFromVipCategory(cat.id)
                else viewModel.subscribeToVipCategory(cat.id, cat.name)
            }
        )
    }
    Box(
        modifier = Modifier.fillMaxSize().offset { IntOffset(((1f - diskussionenSlide.value) * w).roundToInt(), 0) },
        contentAlignment = Alignment.TopStart
    ) {
        // This is empty when no leaf is selected or when nothing is cached for that leaf. Reading
        // the snapshot map here means the grid recomposes when that entry is replaced.
        val threads = selectedLeafCategoryId.value?.let { threadsByCategory[it] } ?: emptyList()
        // Falls back to an empty string when no user is loaded.
        val currentUserId = currentUser.value?.userId ?: ""
        // After a successful delete, the thread is removed from the cached list of the category
        // that was selected when the delete was started. The list is not fetched again.
        ThreadHexGrid(
            threads,
            currentUserId,
            { selectedVipThread.value = it },
            { selectedLeafCategoryId.value = null },
            { createThreadCategoryId.value = selectedLeafCategoryId.value; showCreateThread.value = true },
            { t ->
                val deleteCategoryId = selectedLeafCategoryId.value
                // The filtered list is written back with a map assignment, which replaces the
                // entry so that readers of the snapshot map such as the line above are notified.
                viewModel.deleteVipThread(t.id) { ok ->
                    if (ok) deleteCategoryId?.let { threadsByCategory[it] = (threadsByCategory[it] ?: emptyList()).filter { thread -> thread.id != t.id } }
                }
            },
            { t -> showEditThreadDialog.value = t; editThreadTitle.value = t.title }
        )
    }
    Box(
        modifier = Modifier.fillMaxSize().offset { IntOffset(((2f - diskussionenSlide.value) * w).roundToInt(), 0) },
        contentAlignment = Alignment.TopStart
    ) {
        // The chat page stays empty until a thread is selected. Its back callback clears the
        // selection again.
        val thread = selectedVipThread.value
        if (thread != null) {
            val messages = vipThreadMessages.value
            val currentUserId = currentUser.value?.userId ?: ""
            VipThreadView(
                thread,
                messages,
                currentUserId,
                threadMessageInput.value,
                { threadMessageInput.value = it },
                { imageUri, mediaType ->
                    if (threadMessageInput.value.isNotBlank() || imageUri != null)
                        // A message is sent only when the text is not blank or a media uri is
                        // present. The input is cleared only when the send succeeds, so a failed
                        // send keeps the typed text.
                        viewModel.createVipThreadMessageWithMedia(thread.id, threadMessageInput.value, imageUri, mediaType) { ok -> if (ok) threadMessageInput.value = "" }
                },
                { messageId -> viewModel.likeVipThreadMessage(thread.id, messageId) },
                { selectedVipThread.value = null }
            )
        }
    }
}
