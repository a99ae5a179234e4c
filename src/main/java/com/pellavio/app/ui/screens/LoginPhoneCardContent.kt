/*
 * Draws an info row that shows the user the full phone number as it will be stored. The row holds
 * a primary-tinted info icon, a gap, and then a column with a small caption above the number in
 * bold. The number is fixed through the constructor, so showing a different number needs a new
 * instance. invoke only emits composables into the calling column and does not use the columnScope
 * parameter.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class LoginPhoneCardContent(private val fullPhoneNumber: String) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
                        // Padding of 14 dp horizontally and 10 dp vertically keeps the content off
                        // the card edge. Centering vertically lines the 18 dp icon up with the
                        // two-line text.
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The content description is null, so accessibility services treat the
                            // icon as decorative and the caption carries the meaning.
                            Icon(
                                Icons.Filled.Info,
                                null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    "Deine Nummer wird intern gespeichert als:",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer
                                )
                                Text(
                                    fullPhoneNumber,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.primary
                                )
                            }
                        }
    }
}
