/*
 * Renders the child at a given list index by looking up its permissions and contacts under childId
 * and binding each parent-level callback to that child before handing everything to ChildCard. The
 * remembered lambdas stay stable across recompositions until either the callback or the child
 * changes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pellavio.app.data.network.ChildPermissionsResponse
import com.pellavio.app.data.network.ChildSessionContact
import com.pellavio.app.data.network.FamilyChildEntry

class ParentDashboardChildItem(
    private val items: List<FamilyChildEntry>,
    private val childPermissionsMap: Map<String, ChildPermissionsResponse>,
    private val childContactsMap: Map<String, List<ChildSessionContact>>,
    private val onLoadPermissions: (FamilyChildEntry) -> Unit,
    private val onLoadContacts: (FamilyChildEntry) -> Unit,
    private val onUpdatePermissions: (FamilyChildEntry, ChildPermissionsPatch) -> Unit,
    private val onSetPin: (FamilyChildEntry, String) -> Unit,
    private val onRemoveChild: (FamilyChildEntry) -> Unit,
    private val onToggleContactBlock: (FamilyChildEntry, String, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, since an out-of-range index throws.
        val child = items[index]
        // Either lookup gives null when its map has no entry for this childId, and ChildCard
        // receives that null as it is.
        val permissions = childPermissionsMap[child.childId]
        val contacts = childContactsMap[child.childId]
        // A single load action runs the permissions load first, then the contacts load, both for
        // this child.
        val onLoad = remember(onLoadPermissions, child, onLoadContacts) {
            {
                onLoadPermissions(child)
                onLoadContacts(child)
            }
        }
        val onUpdate = remember(onUpdatePermissions, child) {
            { patch: ChildPermissionsPatch -> onUpdatePermissions(child, patch) }
        }
        val onPin = remember(onSetPin, child) {
            { pin: String -> onSetPin(child, pin) }
        }
        val onRemove = remember(onRemoveChild, child) {
            { onRemoveChild(child) }
        }
        val onToggleContact = remember(onToggleContactBlock, child) {
            { contactId: String, blocked: Boolean -> onToggleContactBlock(child, contactId, blocked) }
        }
        ChildCard(child, permissions, contacts, onLoad, onUpdate, onPin, onRemove, onToggleContact)
    }
}
