/*
 * Draws the body of a dialog for sending a 3D file at a price: title, file name, a numeric price
 * field, an optional hint and two buttons. The field writes only the caller-owned priceText, while
 * the hint, the button label and the confirmed value all read the price parameter, so the caller
 * has to derive price from priceText.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ThreeDPriceDialogBody(
    filename: String,
    price: Int,
    priceText: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text(
            "3D-Datei versenden",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        // A blank name falls back to a generic label; long names stay on one line and end in an
        // ellipsis.
        Text(
            filename.ifBlank { "3D-Datei" },
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "Preis zum Herunterladen (Styx)",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(6.dp))
        // An empty string passes the check because all() is true when there are no characters, so
        // the field can be cleared; a rejected edit leaves priceText as it was, and six digits cap
        // the text at 999999.
        OutlinedTextField(
            value = priceText.value,
            // Accept digits only, at most six of them.
            onValueChange = { v -> if (v.all(Char::isDigit) && v.length <= 6) priceText.value = v },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Preis") },
            leadingIcon = { Text("Styx") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        // With a price of 0 or below the hint is skipped, and the confirm button reads just Senden
        // instead of naming an amount.
        if (price > 0) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Empfänger muss $price Styx zahlen, um die Datei herunterladen zu können.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            TextButton(onClick = onDismiss) { Text("Abbrechen") }
            Spacer(Modifier.width(8.dp))
            // Confirms the price parameter, not priceText, so if the caller has not yet derived
            // price from the latest text, the older value is sent.
            Button(onClick = { onConfirm(price) }) {
                Text(if (price > 0) "Für $price Styx senden" else "Senden")
            }
        }
    }
}
