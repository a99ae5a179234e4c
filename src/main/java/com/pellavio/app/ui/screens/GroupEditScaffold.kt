/*
 * Lays out the group edit screen as a Material 3 Scaffold, with a top bar that closes the screen
 * and a body for the group's fields. The four MutableState holders are passed into the body, so
 * its writes to the image URL and dialog or sheet flags are seen by whoever created those states.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.MainViewModel

/**
 * Holds no state of its own; every value, the MutableState holders included, comes from the
 * caller.
 */
class GroupEditScaffold(
    private val onDismiss: () -> Unit,
    private val viewModel: MainViewModel,
    private val groupId: String,
    private val currentGroup: GroupEntity,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val groupEditFullscreenImageUrl: MutableState<String?>,
    private val showNameEditDialog: MutableState<Boolean>,
    private val showDescEditDialog: MutableState<Boolean>,
    private val showMembersSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // it is the inner padding that Scaffold works out from its top bar, and it is handed to
        // GroupEditContent's invoke.
        Scaffold(
            topBar = { GroupEditTopBar(onDismiss)() },
            content = { GroupEditContent(
                viewModel = viewModel,
                groupId = groupId,
                currentGroup = currentGroup,
                imagePickerLauncher = imagePickerLauncher,
                groupEditFullscreenImageUrl = groupEditFullscreenImageUrl,
                showNameEditDialog = showNameEditDialog,
                showDescEditDialog = showDescEditDialog,
                showMembersSheet = showMembersSheet
            )(it) }
        )
    }
}
