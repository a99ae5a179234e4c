/*
 * Renders a form for editing the euro-per-diamond rate. The text is held in a caller-owned string
 * state and is parsed only when the button is pressed. A valid positive value goes to onSave, and
 * a confirmation line then appears under the field. The field, the message and the button's
 * enabled flag all read the state holders passed in, so whatever owns them controls what is shown.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All four state holders belong to the caller, so the typed text and the last confirmation survive
 * as long as the caller keeps them.
 */
class DiamondRateSectionContent(
  private val input: MutableState<String>,
  private val onSave: (Double) -> Unit,
  private val savedMsg: MutableState<String?>,
  private val saving: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        "Legt fest, wie viel ein Diamant in Euro wert ist. Auszahlungen werden mit diesem Kurs berechnet (Mindestbetrag 20 €).",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
      )

      OutlinedTextField(
        value = input.value,
        onValueChange = remember(input) { { v: String -> input.value = v } },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Euro pro Diamant") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
      )

      // Stays hidden while savedMsg is null. The button handler fills it in only after a
      // successful parse and save.
      savedMsg.value?.let { msg ->
        Text(msg, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
      }

      Button(
        onClick = remember(input, onSave) {
          {
            // Accept a decimal comma as well as a point
            val value = input.value.replace(",", ".").toDoubleOrNull()
            // Zero, negatives and unparsable text are ignored without any feedback. For example,
            // "0,25" becomes 0.25 and is saved, while "1.2.3" or "-2" does nothing.
            if (value != null && value > 0) {
              // The saving flag is raised and lowered around the onSave call in the same handler,
              // and enabled reads it to block presses.
              saving.value = true
              onSave(value)
              saving.value = false
              // Uses four decimal places, written in the default locale's number format.
              savedMsg.value = "Kurs gespeichert: %.4f €/Diamant".format(value)
            }
          }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !saving.value,
      ) { Text("Kurs speichern") }
    }
  }
}
