/*
 * Renders one lazy-list item for a nearby profile: an optional description, a wrapping row of info
 * chips, an optional button that passes the user id to a navigation callback, and then an inset
 * divider. Every field is read through profile.value with a non-null assertion, so the state must
 * hold a profile whenever this composes. Null or blank optional fields are skipped rather than
 * shown as empty chips or text.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Wc
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.network.NearbyProfileResponse

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.NearbyProfileItemContent(
    userId: String,
    onNavigateToSparksProfile: (userId: String) -> Unit,
    profile: State<NearbyProfileResponse?>
) {
    // The description is read once at the start, and either null or blank text suppresses both the
    // text and its 12dp spacer, so no gap is left above the chips.
    val description: String? = profile.value!!.description;
    Column(
        modifier = Modifier.padding(
            horizontal = 16.dp,
            vertical = 12.dp
        )
    ) {
        if (description != null) {
            if (!description.isBlank()) {
                Text(
                    text = description,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp
                )
                Spacer(Modifier.height( 12.dp));
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy( 8.dp ),
            verticalArrangement = Arrangement.spacedBy( 8.dp )
        ) {
            // The gender chip has no null or blank check, unlike the chips below it, so it is
            // always added to the row.
            NearbyInfoChip(
                icon = Icons.Filled.Wc,
                text = profile.value!!.gender
            )
            val lookingFor: String? = profile.value!!.lookingFor;
            if (lookingFor != null) {
                if (!lookingFor.isBlank()) {
                    // Only the exact codes "M", "F", "D" and "ALL" get fixed labels. For example,
                    // "m" or "X" falls to else and shows the prefix followed by the raw value.
                    val text: String = when (profile.value!!.lookingFor) {
                        "M" -> "Suche: Männer"
                        "F" -> "Suche: Frauen"
                        "D" -> "Suche: Divers"
                        "ALL" -> "Suche: Alle"
                        else -> "Suche: " +
                            profile.value!!.lookingFor
                    };
                    NearbyInfoChip(
                        icon = Icons.Filled.Favorite,
                        text = text
                    )
                }
            }
            // The children status is shown as its raw text, with no prefix and no code mapping.
            val hasChildren: String? = profile.value!!.hasChildren;
            if (hasChildren != null) {
                if (!hasChildren.isBlank()) {
                    NearbyInfoChip(
                        icon = Icons.Filled.ChildCare,
                        text = profile.value!!.hasChildren!!
                    )
                }
            }
            // The value is appended unchanged after the prefix, so a code such as "x" appears as
            // the prefix followed by x.
            val wantsChildren: String? = profile.value!!.wantsChildren;
            if (wantsChildren != null) {
                if (!wantsChildren.isBlank()) {
                    NearbyInfoChip(
                        icon = Icons.Filled.FamilyRestroom,
                        text = "Kinderwunsch: " +
                            profile.value!!.wantsChildren
                    )
                }
            }
        }
        // An empty userId hides both the spacer and the button, so the callback is never invoked
        // with an empty id.
        if (userId.length > 0) {
            Spacer(Modifier.height( 12.dp));
            OutlinedButton(
                onClick = {
                    onNavigateToSparksProfile( userId )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Sparks-Profil ansehen")
            }
        }
    }
    // The divider sits outside the padded Column, so its 16dp side inset is measured from the item
    // edge, not from inside the Column's padding.
    HorizontalDivider( modifier = Modifier.padding( horizontal = 16.dp ) );
}
