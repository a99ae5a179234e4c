/*
 * Renders a save button that commits the edited description through the view model and then closes
 * the edit dialog; the name sent keeps the stored group's name whenever one is loaded.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.updateGroup
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.MainViewModel

internal class GroupDescriptionSaveButton(
    private val viewModel: MainViewModel,
    private val groupId: String,
    private val currentGroup: GroupEntity?,
    private val editedGroupName: MutableState<String>,
    private val editedGroupDesc: MutableState<String>,
    private val showDescEditDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val onClick = remember(viewModel, groupId, currentGroup, editedGroupName, editedGroupDesc) {
            {
                // The edited name is used only when no group entity is present.
                val finalName = currentGroup?.name ?: editedGroupName.value
                val trimmed = editedGroupDesc.value.trim()
                // Blank input becomes null, so "   " sends null while " Hi " sends "Hi".
                val descUpdate = trimmed.ifBlank { null }
                viewModel.updateGroup(groupId, finalName, descUpdate)
                // Closed only after the update call has been issued.
                showDescEditDialog.value = false
            }
        }
        TextButton(onClick = onClick) { Text(stringResource(R.string.save)) }
    }
}
