/*
 * Click handler that removes a selected contact's user id from the shared set, or adds it while
 * under five selections.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateSet
import com.pellavio.app.data.local.ContactEntity

/**
 * Both flags are captured at construction, so a handler made before a selection change still acts
 * on the older counts.
 */
internal class ContactToggleTwo(
    private val isSelected: Boolean,
    private val selectedIds: SnapshotStateSet<String>,
    private val item: Any,
    private val totalSelected: Int,
) : () -> Unit {
        override fun invoke() {
            if (isSelected) {
                // Fails with a cast error unless item is a ContactEntity.
                selectedIds.remove((item as ContactEntity).userId)
            } else if (totalSelected < 5) {
                // Selection is capped at five share targets.
                selectedIds.add((item as ContactEntity).userId)
            }
        }
    }
