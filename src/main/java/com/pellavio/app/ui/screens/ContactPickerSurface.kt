/*
 * Wraps the contact picker content in a full-width, rounded, elevated surface. It caps the height
 * at 520 dp and passes every argument through unchanged.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.ContactEntity

@Composable
fun ContactPickerSurface(
    filtered: List<ContactEntity>,
    onSendContact: (ContactEntity) -> Unit,
    onDismiss: () -> Unit,
    query: MutableState<String>
) {
    val pickerShape = RoundedCornerShape(16.dp)
    // The 520 dp height cap gives the inner list's weight a bounded height to divide, so a long
    // contact list scrolls inside the surface instead of growing past it.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp),
        shape = pickerShape,
        tonalElevation = 6.dp
    ) {
        ContactPickerContent(filtered, onSendContact, onDismiss, query)
    }
}
