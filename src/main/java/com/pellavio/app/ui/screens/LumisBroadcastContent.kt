/*
 * Builds a scrollable list of every Lumis effect except NONE. Each effect is a settings row with
 * an emoji, a readable name and a send button. Pressing a button hands that effect to the supplied
 * callback, then closes the dialog through the shared flag, so one tap sends once and dismisses.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

@Composable
internal fun LumisBroadcastContent(
    onSendGlobalLumis: (LumisType) -> Unit,
    showLumisBroadcastDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            "Wähle einen Lumis-Effekt aus. Dieser wird an ALLE verbundenen Nutzer gesendet.",
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.bodySmall
        )

        // The list follows the enum's declaration order, so new entries show up here. The when
        // below is an expression, so it must cover every entry or it fails to compile.
        val availableEffects = LumisType.entries
            .filter { it != LumisType.NONE }
            .map { type ->
                val iconChar = when(type) {
                    LumisType.LOVE -> "❤️"
                    LumisType.SNOW -> "❄️"
                    LumisType.KISS -> "💋"
                    LumisType.RAIN -> "🌧️"
                    LumisType.SUMMER -> "🌴"
                    LumisType.CHRISTMAS -> "🎅"
                    LumisType.STRANGER_THINGS -> "🔴"
                    LumisType.LAST_OF_US -> "🍄"
                    LumisType.MARIO -> "⭐"
                    LumisType.HALLOWEEN -> "🎃"
                    LumisType.FIREWORKS -> "🎆"
                    // This branch is never reached after the filter above. It exists only because
                    // the when must be exhaustive.
                    LumisType.NONE -> ""
                }
                // Builds the label text, for example STRANGER_THINGS becomes "STRANGER THINGS",
                // and the enum name's upper case is kept.
                Triple(type, iconChar, type.name.replace('_', ' '))
            }

        availableEffects.forEach { (type, icon, displayName) ->
            HorizontalDivider()
            SettingsItem(
                icon = Icons.Default.AutoAwesome,
                title = "$icon $displayName",
                subtitle = ""
            ) {
                // The callback runs before the flag is cleared, so the effect is still sent in the
                // same click that hides the dialog.
                TextButton(onClick = {
                    onSendGlobalLumis(type)
                    showLumisBroadcastDialog.value = false
                }) {
                    Text(stringResource(id = R.string.lumis_broadcast_btn))
                }
            }
        }
    }
}
