/*
 * Draws the rounded, dark background and border behind the contact search field. The border turns
 * to the theme's primary color while the field is focused, tracked through the interaction source
 * passed in.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Outlined container drawn behind the contact search field
@Composable fun  ContactlistSearchContainer(searchInteractionSource: MutableInteractionSource) {
  
// Focus is tracked only through searchInteractionSource, so it must be the same instance the text
// field uses. A separate instance would leave the border at #444444 even while typing.
OutlinedTextFieldDefaults.Container(
  enabled = true,
  isError = false,
  interactionSource = searchInteractionSource,
  colors = OutlinedTextFieldDefaults.colors(
    unfocusedContainerColor = Color(0xFF2A2A2A),
    focusedContainerColor   = Color(0xFF2A2A2A),
    focusedBorderColor      = MaterialTheme.colorScheme.primary,
    unfocusedBorderColor    = Color(0xFF444444),
  ),
  shape = RoundedCornerShape(24.dp),
)
}
