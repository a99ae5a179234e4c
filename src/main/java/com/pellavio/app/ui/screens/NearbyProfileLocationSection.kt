/*
 * Renders the profile's location row: an icon tinted by whether a latitude is stored, a heading
 * with the current location text, and a button that starts the location fetch. The latitude,
 * longitude and label states go to nearbyProfileScreenFetchLocation along with the context and the
 * permission launcher, so whatever it writes into them shows here on recomposition. The button
 * label and the icon tint read the same latitude state.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

@Composable
internal fun NearbyProfileLocationSection(
    context: Context,
    locationPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    latState: MutableState<Double>,
    lngState: MutableState<Double>,
    locationLabelState: MutableState<String>
) {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Primary tint only when latitude is non-zero; 0.0 means no location, as in the button
        // label.
        Icon(
            Icons.Default.LocationOn, contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = if (latState.value != 0.0) MaterialTheme.colorScheme.primary else Color.Gray
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column whatever width the icon, spacer and button leave.
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.nearby_profile_location_label), fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Text(
                locationLabelState.value,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
        }

        // Keyed on context and launcher, so the same click lambda is reused across recompositions
        // until either changes; the state holders are captured when it is created.
        val onFetchLocation = remember(context, locationPermLauncher) {
            {
                nearbyProfileScreenFetchLocation(
                    context,
                    locationPermLauncher,
                    latState,
                    lngState,
                    locationLabelState
                )
            }
        }
        TextButton(onClick = onFetchLocation) {
            NearbyProfileLocationButtonLabel(latState)
        }
    }
}
