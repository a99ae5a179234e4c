/*
 * Shows a help icon whose badge and tint follow the open-question count. Above zero, a numbered
 * badge appears and the icon takes the primary color. Otherwise the icon has no badge and uses
 * onSurface.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun OpenQuestionsBadgedBox(openQuestionsCount: State<Int>) {
    BadgedBox(
        badge = {
            if (openQuestionsCount.value > 0) {
                Badge { Text("${openQuestionsCount.value}") }
            }
        }
    ) {
        Icon(
            Icons.AutoMirrored.Filled.HelpOutline,
            contentDescription = "Offene Fragen",
            tint = if (openQuestionsCount.value > 0)
                MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface
        )
    }
}
