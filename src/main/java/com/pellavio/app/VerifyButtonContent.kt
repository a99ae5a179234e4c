/*
 * Label for the verify button, placed in the button's row: while loading, a small spinner in the
 * on-primary colour and an 8 dp gap come before the German text.
 */
package com.pellavio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.VerifyButtonContent(verifyLoading: MutableState<Boolean>) {
    // Reading the state here makes the label recompose when loading starts or ends.
    if (verifyLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
    }
    Text("Bestätigen")
}
