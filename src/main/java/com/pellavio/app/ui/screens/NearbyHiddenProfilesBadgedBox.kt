/*
 * Shows a 20 dp visibility-off icon with a badge giving the number of hidden nearby profiles.
 * Reading the State inside the badge lambda makes the count update whenever a new list is
 * published.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.NearbyProfileResponse

@Composable
fun NearbyHiddenProfilesBadgedBox(hiddenProfiles: State<List<NearbyProfileResponse>>) {
    // The badge is drawn for every list size, so an empty list shows 0.
    BadgedBox(
        badge = { Badge { Text("${hiddenProfiles.value.size}") } }
    ) {
        Icon(Icons.Default.VisibilityOff, contentDescription = "Versteckt",
            modifier = Modifier.size(20.dp))
    }
}
