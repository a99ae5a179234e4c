/*
 * Draws one lazy-list row that lets the user select a contact by id. The class holds the item list
 * and a selection list that is shared and observable; each call takes the item at the given index,
 * sets the checkbox from whether that contact's userId is in the selection, and adds or removes
 * the id when the box changes. Because the row edits the same list it reads, code holding that
 * list sees the change and the row redraws.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pellavio.app.data.local.ContactEntity

/** Row of the status contact picker: a checkbox followed by the contact's name and number. */
class StatusContactItem(
    internal val items: List<Any?>,
    internal val selected: SnapshotStateList<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a ContactEntity, or this cast throws.
        val c = items[index] as ContactEntity
        // This reads the snapshot list during composition, so the row is drawn again when the
        // selection changes.
        val isSelected = selected.contains(c.userId)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                ,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = isSelected,
                onCheckedChange = { checked ->
                    if (checked) selected.add(c.userId) else selected.remove(c.userId)
                },
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // When username is null, the name line shows fakeNumber, so the number appears on
                // both lines.
                Text(c.username ?: c.fakeNumber, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(
                    c.fakeNumber,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
