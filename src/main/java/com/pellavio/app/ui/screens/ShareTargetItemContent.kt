/*
 * Renders one row of a lazy share-target list from the item at a given index. A contact or group
 * row gets its selected flag from its own SnapshotStateSet, and a toggle callback built from that
 * flag, the set, the item and the selection count. Reading set membership during composition makes
 * the row recompose when that set changes. An indented divider follows every row.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity

internal class ShareTargetItemContent(
    private val items: List<Any>,
    private val selectedIds: SnapshotStateSet<String>,
    private val totalSelected: Int,
    private val selectedGroupIds: SnapshotStateSet<String>
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Item(index: Int) {
        // An item that is neither a contact nor a group draws no row, only the divider.
        when (val item = items[index]) {
            is ContactEntity -> {
                val selected = item.userId in selectedIds
                // Keyed on selected, item and totalSelected, so the callback is rebuilt whenever
                // any of them changes instead of keeping old values.
                val onToggle = remember(selected, item, totalSelected) {
                    ContactToggleOne(selected, selectedIds, item, totalSelected)
                }
                ShareContactItem(
                    contact = item,
                    selected = selected,
                    onToggle = onToggle,
                    isSelectionMode = true
                )
            }
            is GroupEntity -> {
                val selected = item.groupId in selectedGroupIds
                val onToggle = remember(selected, item, totalSelected) {
                    GroupToggleOne(selected, selectedGroupIds, item, totalSelected)
                }
                ShareGroupItem(
                    group = item,
                    selected = selected,
                    onToggle = onToggle,
                    isSelectionMode = true
                )
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 72.dp),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }
}
