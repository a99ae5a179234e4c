/*
 * Styles the contact search field by wrapping a caller-supplied inner text field in the Material 3
 * outlined decoration. It adds a "Search" placeholder, a search icon and dark colors, and uses the
 * custom container from ContactlistSearchContainer for the outline.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

// Decoration of the contact search field
@Composable fun  ContactlistSearchDecorationBox(
  innerTextField: @Composable () -> Unit,
  searchInteractionSource: MutableInteractionSource,
  searchQueryState: MutableState<String>,
) {
  // The current query is passed as value because DecorationBox uses it to decide whether the
  // placeholder is shown; a stale value would leave "Search" visible over typed text.
  val searchQuery by searchQueryState
  // The colors here control text, cursor and icons, while the container lambda draws the
  // background and border with its own colors. The fill and border values must therefore match in
  // both places, and the same interaction source must be used in both so focus changes reach each
  // part.
  OutlinedTextFieldDefaults.DecorationBox(
    value = searchQuery, innerTextField = innerTextField, enabled = true,
    singleLine = true, visualTransformation = VisualTransformation.None,
    interactionSource = searchInteractionSource,
    placeholder = { Text("Search") },
    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
    colors = OutlinedTextFieldDefaults.colors(
      focusedTextColor        = Color.White,
      unfocusedTextColor      = Color.White,
      focusedContainerColor   = Color(0xFF2A2A2A),
      unfocusedContainerColor = Color(0xFF2A2A2A),
      cursorColor             = MaterialTheme.colorScheme.primary,
      focusedBorderColor      = MaterialTheme.colorScheme.primary,
      unfocusedBorderColor    = Color(0xFF444444),
    ),
    contentPadding = OutlinedTextFieldDefaults.contentPadding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
    container = { ContactlistSearchContainer(searchInteractionSource) },
  )
}
