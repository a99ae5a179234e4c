/*
 * Draws the inside of a save button as a callable object, showing either a progress spinner or a
 * save icon with a label, chosen by a shared saving flag. It takes a RowScope, so it is invoked
 * from a row-shaped slot where its children sit side by side.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

internal class SaveButtonContent(
    private val isSaving: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading isSaving.value subscribes this composition, so flipping the flag swaps the two
        // states on the next recomposition.
        if (isSaving.value) {
            // A 24 dp spinner tinted onPrimary, the theme colour for content on primary surfaces.
            CircularProgressIndicator(
                modifier = Modifier.size(
                    24f
                        .dp
                ),
                color = MaterialTheme.colorScheme.onPrimary
            )
        } else {
            Icon(
                imageVector = Icons.Default.Save,
                contentDescription = null
            )


            Spacer(
                modifier = Modifier.width(
                    8f
                        .dp
                )
            )


            Text(
                text = stringResource(
                    id = R.string.nearby_profile_save_button
                ),
                fontSize = 16.sp
            )
        }
    }
}
