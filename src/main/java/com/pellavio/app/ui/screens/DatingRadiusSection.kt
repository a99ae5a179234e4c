/*
 * Shows the dating radius as a labelled slider from 10 to 200. The value being dragged is kept in
 * local state and is passed to the callback only when a drag ends, so the caller sees one change
 * per gesture instead of one per frame.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

class DatingRadiusSection(
    private val datingRadiusKm: Float,
    private val onDatingRadiusChange: (Float) -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Keyed on the incoming radius, so a new value from the caller replaces the local one,
        // while dragging alone leaves the key and the local value as they are.
        var radiusValue by remember(datingRadiusKm) { mutableStateOf(datingRadiusKm) }

        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text(
                text = stringResource(R.string.settings_dating_radius, radiusValue.toInt())
            )

            // The new radius is reported only once dragging has finished
            Slider(
                value = radiusValue,
                onValueChange = { radiusValue = it },
                valueRange = 10f..200f,
                onValueChangeFinished = {
                    onDatingRadiusChange(radiusValue)
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
