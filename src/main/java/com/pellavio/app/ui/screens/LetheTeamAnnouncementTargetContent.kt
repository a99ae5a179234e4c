/*
 * Renders the audience picker as one radio row per option pair, where the first element is the
 * value stored and the second the label shown. Clicking a row writes its value into the
 * caller-owned targetType state, and a row shows as selected when that state equals its value.
 * When targetType holds "specific", the user id entry appears with an animation and edits the
 * shared specificUserId state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LetheTeamAnnouncementTargetContent(
    private val targetOptions: List<Pair<String, String>>,
    private val targetType: MutableState<String>,
    private val specificUserId: MutableState<String>
) {

    @Composable
    fun ColumnScope.Content() {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            androidx.compose.material3.Text(
                text = "Zielgruppe",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
            // Rows appear in list order; if two pairs share a value, both show as selected
            // together.
            targetOptions.forEach { (value, label) ->
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Selection is plain string equality, so a targetType that matches no option
                    // leaves every button unselected.
                    RadioButton(
                        selected = targetType.value == value,
                        onClick = { targetType.value = value }
                    )
                    androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
                    androidx.compose.material3.Text(
                        text = label,
                        fontSize = 14.sp
                    )
                }
            }

            // The user id field is only shown when a single recipient is targeted
            AnimatedVisibility(visible = targetType.value == "specific") {
                // Hiding this block doesn't reset specificUserId here, so an id typed earlier
                // stays in the state after switching to another target.
                LetheTeamSpecificUserContent(specificUserId = specificUserId)
            }
        }
    }
}
