/*
 * Shows two buttons for irreversible resets under a warning line. The screen does not act on them
 * itself. Each button only calls the callback it was given, which is expected to open a
 * confirmation step.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Takes just the two callbacks; it holds no state of its own.
 */
class EventsTabResetContent(
  private val onShowResetUsersConfirm: () -> Unit,
  private val onShowResetAllConfirm: () -> Unit,
) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    Column(

      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        "Diese Aktionen sind nicht rückgängig zu machen.",
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
      )
      // Resets users' points and streaks through onShowResetUsersConfirm. It uses a fixed
      // container colour, unlike the theme colour on the button below.
      Button(
        onClick = onShowResetUsersConfirm,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE65100)),
      ) {
        Text("Alle Nutzer-Punkte & Streaks zurücksetzen")
      }
      // Triggers the wider reset, deleting all events. It uses the theme's error colour to set it
      // apart from the other button.
      Button(
        onClick = onShowResetAllConfirm,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
      ) {
        Text("Alle Events löschen & zurücksetzen")
      }
    }
  }
}
