/*
 * Renders the heading above the NocTurn media grants list, with the number of grants held in the
 * observed state in its label.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.network.NocturnMediaGrantSummary

internal class NocturnGrantsHeader(
    private val nocturnMediaGrants: State<List<NocturnMediaGrantSummary>>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
    ) {
        // An 8 dp spacer is emitted before the label, which the known-devices header does not do.
        Spacer(Modifier.height(8.dp))
        // The count is read from nocturnMediaGrants.value during composition, so it refreshes when
        // the list changes; no grants shows (0).
        Text(
            text = "NocTurn-Wecker (${nocturnMediaGrants.value.size})",
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
