/*
 * Draws a padded row that shows and toggles a shared visibility flag: an eye icon, a title with a
 * visible or hidden status line, and a switch. Every part reads the same MutableState during one
 * composition, so the icon, its tint, the status text and the switch position agree after each
 * recomposition. Toggling the switch writes the new value back into that state, which the caller
 * who passed it in also sees, and that write is what triggers the redraw.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

internal class VisibilityRowContent(
    private val isVisible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val modifier: Modifier =
            Modifier

        val padding: Dp =
            16f
                .dp

        // Applies 16 dp of padding on all four sides of the row.
        val paddedModifier: Modifier =
            modifier
                .padding(padding)

        val horizontalArrangement: Arrangement.Horizontal =
            Arrangement.Start
        val verticalAlignment: Alignment.Vertical =
            Alignment.CenterVertically
        val mutableState: MutableState<Boolean> =
            this.isVisible

        Row(
            modifier = paddedModifier,
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = verticalAlignment
        ) {
            // Visible shows the open eye in the primary colour; hidden shows the crossed-out eye
            // in onSurfaceVariant, so the off state looks muted.
            val icon: ImageVector =
                if (mutableState.value) Icons.Default.Visibility else Icons.Default.VisibilityOff


            val iconTint: Color
            if (mutableState.value) {
                iconTint =
                    MaterialTheme.colorScheme.primary
            } else {
                iconTint =
                    MaterialTheme.colorScheme.onSurfaceVariant
            }

            Icon(
                icon,
                null,
                Modifier.size(
                    32f
                        .dp
                ),
                iconTint
            )


            Spacer(
                modifier = Modifier.width(
                    16f
                        .dp
                )
            )


            // weight(1f) is resolved through the enclosing RowScope: the text column takes all the
            // width left after the icon, spacer and switch are measured, which pushes the switch
            // to the row's end.
            val weight: Modifier =
                Modifier.weight(1f)


            Column(
                modifier = weight,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.nearby_profile_visibility_title),
                    fontSize = 16
                        .sp,
                    fontWeight = FontWeight.Bold
                )


                val statusTextId: Int
                if (mutableState.value) {
                    statusTextId = R.string.nearby_profile_visibility_visible
                } else {
                    statusTextId = R.string.nearby_profile_visibility_hidden
                }

                // The status line uses onSurface at 70% alpha so it reads as secondary to the bold
                // title.
                Text(
                    text = stringResource(statusTextId),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    fontSize = 14
                        .sp
                )
            }


            val checked: Boolean =
                mutableState.value

            // remember keeps one lambda instance across recompositions. The lambda writes straight
            // into the shared state, and that write is what moves the switch and updates the icon
            // and text.
            val onCheckedChange: (Boolean) -> Unit =
                remember { { value: Boolean -> mutableState.value = value } }

            // The switch is controlled: it only shows what checked holds, so the thumb moves only
            // after onCheckedChange updates the state.
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange
            )
        }
    }
}
