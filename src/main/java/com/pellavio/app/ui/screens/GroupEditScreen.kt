/*
 * Hosts group editing in a full-width dialog and owns all the UI state its pieces share: the
 * fullscreen image URL, three visibility flags and two edit buffers. The scaffold inside the
 * Dialog receives these and only raises the flags. The name, description and member dialogs are
 * declared after the Dialog, show while their flag is true, and each clears its flag on dismiss.
 */
package com.pellavio.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.setGroupMemberRole
import com.pellavio.app.ui.uploadGroupImage
import kotlinx.coroutines.launch

/**
 * Group edit over the chat: [GroupEditScaffold] with its name and description dialogs, the members
 * sheet and the image viewer. A picked image is uploaded at once; name and description are saved by
 * their dialogs.
 */
@Composable
internal fun GroupEditScreen(group: GroupEntity, myId: String, viewModel: MainViewModel, onDismiss: () -> Unit) {
    // The scope is tied to this composition, so uploads and role changes still pending are
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val fullscreenImageUrl = remember { mutableStateOf<String?>(null) }
    val showNameEditDialog = remember { mutableStateOf(false) }
    val showDescEditDialog = remember { mutableStateOf(false) }
    val showMembersSheet = remember { mutableStateOf(false) }
    // Keyed on group.name, the buffer keeps typed text across recompositions. It resets to the new
    // name once the entity's name changes, e.g. after a save arrives.
    val editedGroupName = remember(group.name) { mutableStateOf(group.name) }
    // Keyed on the description; orEmpty turns a null description into an empty String for the text
    // field.
    val editedGroupDesc = remember(group.description) { mutableStateOf(group.description.orEmpty()) }
    // GetContent returns null when the user backs out of the picker, and then nothing is uploaded.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { viewModel.uploadGroupImage(uri, group.groupId) }
    }

    // usePlatformDefaultWidth = false lets the dialog use the full screen width instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        GroupEditScaffold(
            onDismiss, viewModel, group.groupId, group, imagePickerLauncher, fullscreenImageUrl,
            showNameEditDialog, showDescEditDialog, showMembersSheet,
        )()
        // The viewer is declared after the scaffold in the same Dialog, so it draws above it while
        // a URL is set.
        fullscreenImageUrl.value?.let { GroupEditFullscreenImage(it, fullscreenImageUrl) }
    }

    // AlertDialog opens its own window, so this works from outside the Dialog block.
    if (showNameEditDialog.value) {
        AlertDialog(
            onDismissRequest = { showNameEditDialog.value = false },
            title = { Text("Gruppenname") },
            text = { GroupEditNameField(editedGroupName) },
            confirmButton = { GroupEditSaveButton(editedGroupName, viewModel, group.groupId, group, showNameEditDialog) },
            dismissButton = { GroupEditDismissButton(showNameEditDialog) },
        )
    }
    if (showDescEditDialog.value) {
        AlertDialog(
            onDismissRequest = { showDescEditDialog.value = false },
            title = { Text("Beschreibung") },
            text = { GroupDescriptionField(editedGroupDesc)() },
            confirmButton = { GroupDescriptionSaveButton(viewModel, group.groupId, group, editedGroupName, editedGroupDesc, showDescEditDialog)() },
            dismissButton = { GroupDescriptionCancelButton(showDescEditDialog)() },
        )
    }
    if (showMembersSheet.value) {
        // A group id missing from the members map yields an empty list.
        val members = viewModel.groupMembers.collectAsState().value[group.groupId].orEmpty()
        // Ownership means that the group's creator id equals myId.
        val meIsOwner = group.createdBy == myId
        AlertDialog(
            onDismissRequest = { showMembersSheet.value = false },
            title = { Text("Mitglieder") },
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // Keys must be unique, so each userId may appear only once. The current user's
                    // own row gets meIsOwner = false, so the owner cannot change their own role.
                    // canRemove = false hides the remove icon, and the role change passes an empty
                    // completion callback.
                    items(members, key = { it.userId }) { m ->
                        GroupMemberRow(
                            member = m,
                            meIsOwner = meIsOwner && m.userId != myId,
                            canRemove = false,
                            onRoleChange = { role -> scope.launch { viewModel.setGroupMemberRole(group.groupId, m.userId, role) {} } },
                            onRemove = {},
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showMembersSheet.value = false }) { Text("Schließen") } },
        )
    }
}
