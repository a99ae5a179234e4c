/*
 * Returns, rather than emits, a composable lambda with a ColumnScope receiver for a success
 * screen. It shows a green check icon, a bold centered message and a green button that hands
 * control to onNavigateBack. The caller places it by invoking the lambda inside its own column
 * layout. The inner Column pads 24dp and spaces its three children 12dp apart.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

/**
 * The builder itself is not composable, so the stringResource calls must stay inside the returned
 * lambda, where composition is active.
 */
internal fun ageVerificationSuccessContent(
    onNavigateBack: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Decorative only, so contentDescription is null and screen readers skip it; the tint
        // matches the button's container color.
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color(0xFF66BB6A),
        )

        Text(
            text = stringResource(R.string.age_verify_success),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        // No state changes here; clicking just calls the caller's onNavigateBack.
        Button(
            onClick = onNavigateBack,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF66BB6A),
            ),
            content = { Text(stringResource(R.string.age_verify_success_button)) },
        )
    }
}
