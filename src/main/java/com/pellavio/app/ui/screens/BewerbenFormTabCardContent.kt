/*
 * Shows the creator application fee card: a fee heading, the current balance formatted into a
 * string resource, a divider, and approval information. With a styxBalance of 999 the balance line
 * takes the theme's error colour; at 1000 or more it is green.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

@Composable
internal fun BewerbenFormTabCardContent(
    styxBalance: Int,
) {
    // Children sit 4dp apart inside 12dp padding, and the divider adds 4dp more above and below
    // itself.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = stringResource(R.string.creator_bewerbung_fee),
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp
        )
        // Balance turns green once it covers the 1000 coin fee
        Text(
            text = stringResource(R.string.creator_bewerbung_balance, styxBalance),
            color = if (styxBalance >= 1000) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        // The muted onSurfaceVariant colour sets the approval note apart from the fee and balance
        // lines.
        Text(
            stringResource(R.string.creator_bewerbung_approval_info),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}
