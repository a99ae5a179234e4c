/*
 * Binds a single-line text field both ways to caller-owned user-ID state, inside an
 * animated-visibility scope. Every edit stores the full new text at once, and because the state
 * lives outside this block, the typed ID is kept while the block is hidden.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content shown inside the AnimatedVisibility for a single recipient
@Composable
fun AnimatedVisibilityScope.SpecificUserAnimatedContent(
    specificUserId: MutableState<String>,
) {
    Column {
        // The 8dp gap sits inside the animated area, so it appears and disappears with the field.
        Spacer(Modifier.height(8.dp))
        // Input is stored exactly as typed, with no trimming or checking, so empty or blank IDs
        // reach the state unchanged.
        OutlinedTextField(
            value         = specificUserId.value,
            onValueChange = { specificUserId.value = it },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("User-ID") },
            singleLine    = true,
            shape         = RoundedCornerShape(12.dp),
        )
    }
}
