package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Auge des Passwortfelds: durchgestrichen, solange das Passwort sichtbar ist (zeigt, was ein Tippen bewirkt). */
@Composable
fun PasswordVisibilityIcon(isPasswordVisible: MutableState<Boolean>) {
    Icon(if (isPasswordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = null)
}
