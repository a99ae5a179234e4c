/*
 * Shows a file name as 15sp single-line text, ending in an ellipsis when it is too long.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
fun DocumentTitle(fileName: String) {
    Text(fileName, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
