/*
 * Picks the location button's text from the stored latitude, treating a latitude of exactly 0.0 as
 * no location set yet.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
internal fun RowScope.NearbyProfileLocationButtonLabel(
    latState: MutableState<Double>
) {
    // Only an exact 0.0 selects the set label; any other value, even 0.0001, selects the update
    // label.
    val labelRes = if (latState.value == 0.0)
        R.string.nearby_profile_location_set_btn
    else
        R.string.nearby_profile_location_update_btn

    Text(stringResource(labelRes))
}
