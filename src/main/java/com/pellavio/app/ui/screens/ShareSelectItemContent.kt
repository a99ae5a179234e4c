package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity

/**
 * Draws one row per index. Contacts and groups are capped by the same totalSelected value, so
 * together they stop at five adds.
 */
internal class ShareSelectItemContent(
    private val items: List<Any?>,
    private val selectedIds: SnapshotStateSet<String>,
    private val totalSelected: Int,
    private val selectedGroupIds: SnapshotStateSet<String>,
) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            // A null item, or one that is neither a ContactEntity nor a GroupEntity, draws no row
            // but still gets the divider.
            when (val item = items[index]) {
                is ContactEntity -> {
                    // The click handler uses this value as read in the composition, not a fresh
                    // lookup at tap time.
                    val isSelected = item.userId in selectedIds
                    ShareContactItem(
                        contact = item,
                        isSelected = isSelected,
                        onClick = {
                            if (isSelected) selectedIds.remove(item.userId)
                            else if (totalSelected < 5)
                                selectedIds.add(item.userId)
                        },
                        showCheckbox = true,
                    )
                }
                is GroupEntity -> {
                    // Group ids are kept in their own set, separate from contact user ids.
                    val isSelected = item.groupId in selectedGroupIds
                    ShareGroupItem(
                        group = item,
                        isSelected = isSelected,
                        onClick = {
                            if (isSelected) selectedGroupIds.remove(item.groupId)
                            else if (totalSelected < 5)
                                selectedGroupIds.add(item.groupId)
                        },
                        showCheckbox = true,
                    )
                }
            }
            // Drawn after every index, including items that matched no branch.
            HorizontalDivider(
                modifier = Modifier.padding(start = 72.dp),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )
        }
    }
