/*
 * Back button whose arrow icon is centred in a 44dp box inside an IconButton. A tap calls the
 * onNavigateBack callback given at construction.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BoxedBackButtonContent(
    private val onNavigateBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onNavigateBack) {
            Box(
                modifier = Modifier.size(44.dp),
                contentAlignment = Alignment.Center
            ) { Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Zurück") }
        }
    }
}
