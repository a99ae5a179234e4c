/*
 * Holds a reusable composable that draws the default edit icon, with a null content description so
 * it reads as decorative.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val EditIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Edit, contentDescription = null)
}
