/*
 * Renders the inside of the crop confirm button. While a crop is running it shows a small white
 * spinner; otherwise it shows a check icon followed by a label.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

/** Confirm crop button content — busy spinner or check icon + label. */
@Composable
internal fun RowScope.CropConfirmContent(
    isCroppingBusy: MutableState<Boolean>,
) {
    // The state is read here, so the content recomposes when the busy flag flips. The spinner and
    // the icon share the same 16 dp size, so the button keeps its footprint in both states.
    if (isCroppingBusy.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        // The null content description leaves the icon without its own spoken text; the Text label
        // beside it names the action.
        Icon(Icons.Default.Check, null, Modifier.size(16.dp))
        // A 4 dp gap separates the icon from the label within the row.
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.spark_editor_confirm_crop), fontSize = 12.sp)
    }
}
