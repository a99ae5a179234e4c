/*
 * Decides which bottom bar the share screen shows and builds it from the share, selection and
 * navigation state it was given. An image share that carries a URI always gets an elevated
 * ShareTargetContent, whatever the selection count. Otherwise an elevated ShareSendButton appears
 * only once at least one target is selected, and nothing is drawn when none is. The selection sets
 * and MutableState holders are passed on as the caller's own objects, so whichever child runs
 * reads and writes the same live state.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.LinkPreviewData
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.PendingShare

internal class ShareContent(
    private val isImageShare: Boolean,
    private val imageUriForShare: Uri?,
    private val totalSelected: Int,
    private val selectedIds: SnapshotStateSet<String>,
    private val selectedGroupIds: SnapshotStateSet<String>,
    private val onNavigateToImageEditor: ((Uri?, String, String?) -> Unit)?,
    private val share: PendingShare,
    private val viewModel: MainViewModel,
    private val onNavigateToStatusCreate: () -> Unit,
    private val contacts: State<List<ContactEntity>>,
    private val linkPreview: State<LinkPreviewData?>,
    private val selectedSelfNotes: MutableState<Boolean>,
    private val selectedStatus: MutableState<Boolean>,
    private val singleNavigationTarget: MutableState<String?>,
    private val singleNavigationIsGroup: MutableState<Boolean>,
    private val groups: State<List<GroupEntity>>,
) {
    @Composable
    fun Content() {
        // Image mode needs both the flag and a URI. A flagged share with a null URI falls back to
        // the selection-driven branch below, e.g. flag true, URI null and 2 selected shows the
        // send button.
        val isImageMode = isImageShare && imageUriForShare != null

        if (isImageMode) {
            Surface(tonalElevation = 8.dp, shadowElevation = 8.dp) {
                // The constructed ShareTargetContent is invoked at once by the trailing (), inside
                // the Surface's content lambda; this is the only branch that also receives the
                // groups list.
                ShareTargetContent(
                        totalSelected = totalSelected,
                        selectedIds = selectedIds,
                        selectedGroupIds = selectedGroupIds,
                        onNavigateToImageEditor = onNavigateToImageEditor,
                        imageUriForShare = imageUriForShare,
                        share = share,
                        viewModel = viewModel,
                        onNavigateToStatusCreate = onNavigateToStatusCreate,
                        isImageShare = isImageShare,
                        contacts = contacts,
                        linkPreview = linkPreview,
                        selectedSelfNotes = selectedSelfNotes,
                        selectedStatus = selectedStatus,
                        singleNavigationTarget = singleNavigationTarget,
                        singleNavigationIsGroup = singleNavigationIsGroup,
                        groups = groups,
                )()
            }
        } else if (totalSelected > 0) {
            // Reached only outside image mode with at least one selection; when totalSelected is 0
            // neither branch matches and no bar is composed.
            Surface(tonalElevation = 8.dp, shadowElevation = 8.dp) {
                // Content is a member of ShareSendButton, so with() supplies the freshly built
                // instance as the receiver for that call.
                with(
                    ShareSendButton(
                        share = share,
                        viewModel = viewModel,
                        onNavigateToStatusCreate = onNavigateToStatusCreate,
                        isImageShare = isImageShare,
                        imageUriForShare = imageUriForShare,
                        totalSelected = totalSelected,
                        onNavigateToImageEditor = onNavigateToImageEditor,
                        contacts = contacts,
                        linkPreview = linkPreview,
                        selectedIds = selectedIds,
                        selectedGroupIds = selectedGroupIds,
                        selectedStatus = selectedStatus,
                        selectedSelfNotes = selectedSelfNotes,
                        singleNavigationTarget = singleNavigationTarget,
                        singleNavigationIsGroup = singleNavigationIsGroup,
                    )
                ) { Content() }
            }
        }
    }
}
