/*
 * Text button labelled in German that pops the current destination off the navigation stack.
 */
package com.pellavio.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

@Composable
fun PopBackButton(navController: NavHostController) {
    // Remembered so the same handler survives recomposition while the controller stays.
    val onClick: () -> Unit = remember(navController) { { navController.popBackStack() } }
    TextButton(onClick = onClick) { Text("Zurück") }
}
