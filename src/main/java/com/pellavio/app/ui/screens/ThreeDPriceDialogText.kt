/*
 * Renders a send-button label inside a Row, picking wording from the price.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope

@Composable
fun RowScope.ThreeDPriceDialogText(price: Int) {
    // Zero and negative prices both get the free label.
    Text(if (price > 0) "Kostenpflichtig senden" else "Kostenlos senden")
}
