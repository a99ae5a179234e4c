/*
 * On tap, passes a non-blank edited name to viewModel.updateGroup, then hides the dialog.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.updateGroup
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.MainViewModel

@Composable
internal fun GroupEditSaveButton(editedGroupName: MutableState<String>, viewModel: MainViewModel, groupId: String, currentGroup: GroupEntity?, showNameEditDialog: MutableState<Boolean>) {
    // A blank name skips the update but still closes; the description comes from currentGroup, or
    // null if none.
    TextButton(onClick = {
        if (editedGroupName.value.isNotBlank())
            viewModel.updateGroup(groupId, editedGroupName.value, currentGroup?.description)
        showNameEditDialog.value = false
    }, content = chatScreenLambda188)
}
