/*
 * Draws the share screen's full-width send button and hands every share and selection value it
 * holds to sendToSelected on tap. Its label comes from ShareSendButtonContent, built from the same
 * totalSelected count. The SnapshotStateSet and MutableState holders are the caller's own objects,
 * so whatever sendToSelected does with them acts on the live selection state.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.ui.LinkPreviewData
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.PendingShare

internal class ShareSendButton(
    private val share: PendingShare,
    private val viewModel: MainViewModel,
    private val onNavigateToStatusCreate: () -> Unit,
    private val isImageShare: Boolean,
    private val imageUriForShare: Uri?,
    private val totalSelected: Int,
    private val onNavigateToImageEditor: ((Uri?, String, String?) -> Unit)?,
    private val contacts: State<List<ContactEntity>>,
    private val linkPreview: State<LinkPreviewData?>,
    private val selectedIds: SnapshotStateSet<String>,
    private val selectedGroupIds: SnapshotStateSet<String>,
    private val selectedStatus: MutableState<Boolean>,
    private val selectedSelfNotes: MutableState<Boolean>,
    private val singleNavigationTarget: MutableState<String?>,
    private val singleNavigationIsGroup: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // Modifier order sets the size: padding comes before height, so the button itself is 52 dp
        // tall and takes a 76 dp slot with 12 dp above and below. Its width is the full width less
        // 32 dp. The tap passes isImageShare as the isSimpleNoteShare argument and leaves out any
        // group list, since this class holds only the selected group ids.
        Button(
            onClick = {
                sendToSelected(
                    share = share,
                    viewModel = viewModel,
                    onNavigateToStatusCreate = onNavigateToStatusCreate,
                    isSimpleNoteShare = isImageShare,
                    imageUriForShare = imageUriForShare,
                    totalSelected = totalSelected,
                    onNavigateToImageEditor = onNavigateToImageEditor,
                    singleNavigationTarget = singleNavigationTarget,
                    singleNavigationIsGroup = singleNavigationIsGroup,
                    selectedIds = selectedIds,
                    selectedGroupIds = selectedGroupIds,
                    selectedStatus = selectedStatus,
                    selectedSelfNotes = selectedSelfNotes,
                    contacts = contacts,
                    linkPreview = linkPreview,
                )
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).height(52.dp),
            shape = RoundedCornerShape(14.dp),
        ) { with(ShareSendButtonContent(totalSelected)) { Content() } }
    }
}
