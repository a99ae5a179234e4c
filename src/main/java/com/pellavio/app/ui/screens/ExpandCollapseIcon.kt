/*
 * Draws a white chevron for a collapsible pill, taking both the icon and its accessibility label
 * from one shared Boolean state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
private fun ExpandCollapseIcon(isPillExpanded: MutableState<Boolean>) {
    // Reading .value here makes the icon recompose when the state flips: expanded shows ExpandMore
    // with the collapse label, collapsed shows ExpandLess with the expand label.
    Icon(
        if (isPillExpanded.value) Icons.Default.ExpandMore else Icons.Default.ExpandLess,
        if (isPillExpanded.value) stringResource(R.string.video_call_collapse_cd) else stringResource(R.string.video_call_expand_cd),
        tint = Color.White
    )
}
