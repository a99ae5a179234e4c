/*
 * Renders the settings block for Iris push tokens, which a push service outside Google FCM uses to
 * sign in and receive pushes for one package name. The class holds the data and callbacks it is
 * given, and `invoke` draws the UI from them without keeping any state of its own beyond the
 * shared package-name field. Typing writes straight into `irisPackageName`, and "Erzeugen" reads
 * that same state. Creating, revoking and clearing the status message all go out through the
 * callbacks, so the token list and the message only change when the owner passes in new values.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.network.IrisTokenResponse

/**
 * `irisPackageName` is the only value this class writes to: the text field updates it on each
 * keystroke and the create action empties it. `irisTokens` and `irisActionMessage` are read-only
 * snapshots.
 */
internal class IrisTokenSection(
    private val irisActionMessage: String?,
    private val irisTokens: List<IrisTokenResponse>,
    private val onClearIrisActionMessage: () -> Unit,
    private val onCreateIrisToken: (String) -> Unit,
    private val irisPackageName: MutableState<String>,
    private val clipboardManager: ClipboardManager,
    private val onRevokeIrisToken: (String) -> Unit
) {
    /**
     * Emits a padded column with, in order, the help text, the optional status message, the input
     * row and then either an empty-state note or one row per token.
     */
    @Composable
    fun invoke(settingsSection: ColumnScope) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text = "Erzeugt einen Token, mit dem sich ein Iris-Push-Dienst (eigenst\u00e4ndige App, z.B. auf einem eigenen Betriebssystem) am Server anmeldet und Pushes f\u00fcr den angegebenen Package-Namen entgegennimmt \u2013 unabh\u00e4ngig von Google FCM.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            if (irisActionMessage != null) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    // The colour is chosen by substring: any message containing "Fehler" is shown
                    // in the theme's error colour, and every other message is shown in green.
                    Text(irisActionMessage, color = if (irisActionMessage.contains("Fehler")) MaterialTheme.colorScheme.error else Color(0xFF4CAF50), fontSize = 13.sp)
                    IconButton(onClick = onClearIrisActionMessage, modifier = Modifier.size(20.dp)) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Remembered without keys, so the same lambda instance is passed to the text field
                // on each recomposition.
                val onValueChange = remember { { it: String -> irisPackageName.value = it } }
                OutlinedTextField(
                    value = irisPackageName.value,
                    onValueChange = onValueChange,
                    modifier = Modifier.weight(1f),
                    label = { Text("Package-Name") },
                    placeholder = { Text("com.example.app") },
                    singleLine = true
                )
                // Keyed on `onCreateIrisToken`, so a new callback from the owner produces a fresh
                // click handler.
                val onCreate = remember(onCreateIrisToken) {
                    {
                        // Blank or whitespace-only input does nothing. For example, "   " sends no
                        // request and the field keeps its text.
                        if (irisPackageName.value.isNotBlank()) {
                            // The value is trimmed only when sent, so typing " com.foo " calls the
                            // callback with "com.foo". The field is then reset to empty, ready for
                            // the next name.
                            onCreateIrisToken(irisPackageName.value.trim())
                            irisPackageName.value = ""
                        }
                    }
                }
                Button(onClick = onCreate) {
                    Text("Erzeugen")
                }
            }
            if (irisTokens.isEmpty()) {
                Text("Noch keine Iris-Tokens erzeugt.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            } else {
                // Rows appear in the order of the list as given. No sorting or de-duplication is
                // done here.
                for (tok in irisTokens) {
                    Row(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Green dot when the push service is connected
                                Box(modifier = Modifier.size(8.dp).background(if (tok.connected) Color(0xFF4CAF50) else MaterialTheme.colorScheme.outline, CircleShape))
                                Text(text = tok.packageName, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                // The badge appears only when the token's `daemonInstalled` flag
                                // is true.
                                if (tok.daemonInstalled) {
                                    Text(text = "DAEMON", modifier = Modifier.background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp), color = MaterialTheme.colorScheme.primary, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            // Only the display is cut to one line with an ellipsis. The copy
                            // button still takes the full `tok.token`.
                            Text(text = tok.token, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                        // Keyed on the token object, so each row's handler copies its own token's
                        // full string to the clipboard.
                        val onCopy = remember(clipboardManager, tok) {
                            { clipboardManager.setText(AnnotatedString(tok.token)) }
                        }
                        IconButton(onClick = onCopy) {
                            Icon(Icons.Default.ContentCopy, contentDescription = null)
                        }
                        val onRevoke = remember(tok, onRevokeIrisToken) {
                            {
                                // A token whose `id` is null cannot be revoked: the click is
                                // ignored and no callback runs.
                                tok.id?.let { onRevokeIrisToken(it) }
                                // The explicit `Unit` makes the lambda return `Unit`. Without it,
                                // the `?.let` expression would give `Unit?`, which does not fit
                                // `IconButton`'s `onClick` type.
                                Unit
                            }
                        }
                        IconButton(onClick = onRevoke) {
                            Icon(Icons.Default.Delete, contentDescription = null)
                        }
                    }
                }
            }
        }
    }
}
