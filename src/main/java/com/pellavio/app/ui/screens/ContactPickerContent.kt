/*
 * Lays out the contact picker body from top to bottom: a title, a search field, a scrolling list
 * of contacts and a close button. The search field only writes typed text into the shared query
 * state. The list shows filtered exactly as passed in, so it follows the query only after the
 * caller recomputes filtered. Rows are built by contactPickerItemContent, which receives the list
 * and onSendContact.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.shape.RoundedCornerShape
import com.pellavio.app.data.local.ContactEntity

@Composable
fun ContactPickerContent(
    filtered: List<ContactEntity>,
    onSendContact: (ContactEntity) -> Unit,
    onDismiss: () -> Unit,
    query: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Kontakt senden",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 10.dp)
        )
        val queryShape = RoundedCornerShape(10.dp)
        // A controlled field: it reads its text from query and writes every edit back to it. Typed
        // text survives recomposition as long as the caller keeps passing the same MutableState.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            placeholder = { Text("Suchen") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = queryShape
        )
        Spacer(modifier = Modifier.height(8.dp))
        // weight(1f) gives the list the height left over after the title, field, spacers and
        // button. This keeps the close button on screen while the list scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f),
        ) {
            // Rows are requested by index from 0 until filtered.size. An empty list produces no
            // rows, leaving only the header and the button.
            items(
                filtered.size,
                itemContent = contactPickerItemContent(filtered, onSendContact)
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Aligned to the end, overriding the Start alignment that the Column uses for its other
        // children.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
            Text("Schliessen")
        }
    }
}
