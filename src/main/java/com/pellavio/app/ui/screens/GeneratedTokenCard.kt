/*
 * Renders the invite token held in the caller's generatedToken state, together with copy and clear
 * actions. The card reads and writes that same MutableState. Copying puts the current text on the
 * clipboard, and clearing writes null back into the shared state. The card dereferences the value
 * on every composition, so it may only be invoked while a token is present.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

/**
 * Holds only shared state and slot content. The caller supplies both button labels as composable
 * lambdas, so it decides their text and icons.
 */
internal class GeneratedTokenCard(
    private val generatedToken: MutableState<String?>,
    private val clipboard: ClipboardManager,
    private val copyLabel: @Composable RowScope.() -> Unit,
    private val clearLabel: @Composable RowScope.() -> Unit
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // Uses 16 dp inner padding and 8 dp gaps between the label, the token, the hint and the
        // button row.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                stringResource(R.string.family_invite_token_label),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
            // トークンは非nullである前提(nullなら例外)。
            Text(
                generatedToken.value!!,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
            Text(
                stringResource(R.string.family_invite_token_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
            // Top alignment keeps both buttons level at their top edge if one label wraps onto
            // more lines.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Keyed on clipboard only. The lambda reads generatedToken.value when clicked, so
                // a token replaced later is still copied without rebuilding the lambda.
                val onCopy = remember(clipboard) {
                    { clipboard.setText(AnnotatedString(generatedToken.value!!)) }
                }
                // weight(1f) on both buttons splits the row width equally between copy and clear.
                OutlinedButton(
                    onClick = onCopy,
                    modifier = Modifier.weight(1f),
                    content = copyLabel
                )
                // Writing null recomposes every reader of the shared state, so the caller must
                // stop invoking this card once the token is cleared.
                val onClear = remember { { generatedToken.value = null } }
                OutlinedButton(
                    onClick = onClear,
                    modifier = Modifier.weight(1f),
                    content = clearLabel
                )
            }
        }
    }
}
