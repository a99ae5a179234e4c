/*
 * Draws a white back-arrow icon button that pops the given navigation controller's back stack when
 * tapped.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

@Composable
fun BackButton(navController: NavController) {
    // The Boolean result of popBackStack is ignored, so tapping with nothing left to pop does
    // nothing visible.
    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White) }
}
