package com.pellavio.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateSet
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity

/** Most recipients one share goes to, contacts, groups, own notes and status together. */
internal const val SHARE_MAX_TARGETS = 5

/**
 * Tap on a contact in the share list: a chosen one is let go, another one is chosen while fewer
 * than [SHARE_MAX_TARGETS] are.
 */
internal class ShareContactToggle(
    private val selected: Boolean,
    private val selectedIds: SnapshotStateSet<String>,
    private val contact: ContactEntity,
    private val totalSelected: Int,
) : () -> Unit {
    override fun invoke() {
        if (selected) selectedIds.remove(contact.userId)
        else if (totalSelected < SHARE_MAX_TARGETS) selectedIds.add(contact.userId)
    }
}

/** Tap on a group in the share list; groups are kept in their own set, by the same rule. */
internal class ShareGroupToggle(
    private val selected: Boolean,
    private val selectedGroupIds: SnapshotStateSet<String>,
    private val group: GroupEntity,
    private val totalSelected: Int,
) : () -> Unit {
    override fun invoke() {
        if (selected) selectedGroupIds.remove(group.groupId)
        else if (totalSelected < SHARE_MAX_TARGETS) selectedGroupIds.add(group.groupId)
    }
}
