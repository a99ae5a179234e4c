package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

// Feste Inhalte der Gruppenbearbeitung, einmal angelegt und von den Knöpfen geteilt.

/** Label of the name dialog's save button. */
internal val chatScreenLambda188: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.save)) }

/** Label of the name dialog's cancel button. */
internal val chatScreenLambda189: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

/** Label of the group name field. */
internal val chatScreenLambda191: @Composable () -> Unit = { Text("Gruppenname") }

/** Close icon of the fullscreen viewer; white, since it sits on the black backdrop. */
internal val chatScreenLambda196: @Composable () -> Unit = { Icon(Icons.Default.Close, "Schließen", tint = Color.White) }
