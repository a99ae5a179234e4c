/*
 * Renders the body of a link dialog, with a URL field and a label field that write each edit
 * straight into caller-owned MutableStates. The caller keeps the values, and it also computes
 * whether the URL is valid.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun StatusLinkDialogContent(isValid: Boolean, urlState: MutableState<String>, labelState: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A hint telling the user that the link appears above the status and opens externally when
        // tapped.
        Text("Der Link wird über dem Status angezeigt und beim Antippen extern geöffnet (z.B. für einen APK-Download).", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Only the URL field can show an error state, driven by isValid. The label field is never
        // validated here.
        OutlinedTextField(urlState.value, { urlState.value = it }, Modifier.fillMaxWidth(), label = { Text("URL") }, placeholder = { Text("https://") }, isError=!isValid, singleLine=true)
        OutlinedTextField(labelState.value, { labelState.value = it }, Modifier.fillMaxWidth(), label = { Text("Beschriftung") }, placeholder = { Text("z.B. App herunterladen") }, singleLine=true)
    }
}
