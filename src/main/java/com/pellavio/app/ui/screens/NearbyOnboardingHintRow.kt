/*
 * Shows a dismissible onboarding hint in a full-width row with a lock icon, a message and a small
 * close button. The message says the area is anonymous and points the user to the profile icon in
 * the top bar. That icon's button calls dismissHint with the same prefs and state as the close
 * button here, so either tap dismisses the hint.
 */
package com.pellavio.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Onboarding hint row ───────────────────────────────────────────────────────

@Composable
internal fun NearbyOnboardingHintRow(
    nearbyOnboardPrefs: SharedPreferences,
    showOnboardingHint: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null because the text beside the icon carries the meaning.
        Icon(
            Icons.Default.Lock, contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onPrimaryContainer
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text all the width left after the fixed icon, spacers and button,
        // so long text wraps instead of pushing the close button off the row.
        Text(
            "Dieser Bereich ist vollständig anonym. Tippe oben auf das Profilsymbol, um dein anonymes Profil einzurichten.",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = 13.sp
        )
        Spacer(Modifier.width(8.dp))
        // Sized to 24dp so the close control stays compact beside the text.
        IconButton(
            onClick = { dismissHint(nearbyOnboardPrefs, showOnboardingHint) },
            modifier = Modifier.size(24.dp),
            content = NearbyListScreenSingletons.dismissHintIcon
        )
    }
}
