/*
 * Draws one row of a lazy contact list for a given index. The row shows a person icon, a name line
 * and a smaller number line. Tapping anywhere on the row passes that contact to onSelect. The row
 * is built only from items and index; the scope argument is not read.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.ContactEntity

internal class ItemsIndexedItemContent(
    private val items: List<ContactEntity>,
    private val onSelect: (ContactEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here, so callers must pass indices within the list this
        // instance was built with.
        val item = items.get(index)
        // Because clickable comes before padding, the tap area includes the 10dp vertical padding.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable { onSelect(item) }
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a null content description, accessibility services skip this icon.
            Icon(Icons.Default.Person, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Falls back to fakeNumber when username is null, so a contact without a username
                // shows its number on both lines.
                Text(text = item.username ?: item.fakeNumber, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                Text(text = item.fakeNumber, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
