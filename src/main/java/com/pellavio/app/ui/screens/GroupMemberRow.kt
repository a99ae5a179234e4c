package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import com.pellavio.app.data.network.GroupMemberInfo

/**
 * One member in the group info list. Only the owner sees the role toggle, which switches between
 * "admin" and "member"; the remove icon shows when [canRemove] and only reports the tap.
 */
@Composable
internal fun GroupMemberRow(
    member: GroupMemberInfo,
    meIsOwner: Boolean,
    canRemove: Boolean,
    onRoleChange: (String) -> Unit,
    onRemove: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(member.name ?: member.fakeNumber ?: member.userId) },
        supportingContent = { Text(if (member.role == "admin") "Admin" else "Mitglied") },
        trailingContent = {
            Row {
                if (meIsOwner) {
                    TextButton(onClick = { onRoleChange(if (member.role == "admin") "member" else "admin") }) {
                        Text(if (member.role == "admin") "Zum Mitglied machen" else "Zum Admin machen")
                    }
                }
                if (canRemove) {
                    IconButton(onClick = onRemove) {
                        Icon(Icons.Default.PersonRemove, "Entfernen", tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        },
    )
}
