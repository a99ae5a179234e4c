/*
 * Draws the person icon, scaled by profileIconScale and tinted primary only while
 * showOnboardingHint is true. Otherwise it stays at normal size with the onSurface tint.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale

@Composable
fun ProfileIcon(profileIconScale: Float, showOnboardingHint: MutableState<Boolean>) {
    Icon(
        Icons.Default.Person,
        contentDescription = "Mein Profil",
        modifier = Modifier.scale(if (showOnboardingHint.value) profileIconScale else 1f),
        tint = if (showOnboardingHint.value) MaterialTheme.colorScheme.primary
               else MaterialTheme.colorScheme.onSurface
    )
}
