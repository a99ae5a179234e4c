/*
 * Fills a row button with an icon and a German label, chosen from two flags: whether the person is
 * already a contact, and whether added has been set.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Button content: icon and label reflecting whether the contact is already added. */
@Composable
internal fun RowScope.ContactCardButtonContent(alreadyContact: Boolean, added: MutableState<Boolean>) {
    // The add icon shows only while both flags are false. Either flag being true switches it to
    // the check mark.
    Icon(
        if (!alreadyContact && !added.value) Icons.Default.PersonAdd else Icons.Default.Check,
        null,
        Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    // alreadyContact is tested first, so when both flags are true the label reads "Bereits
    // Kontakt".
    Text(
        when {
            alreadyContact -> "Bereits Kontakt"
            added.value -> "Hinzugefügt"
            else -> "Hinzufügen"
        },
        fontSize = 13.sp
    )
}
