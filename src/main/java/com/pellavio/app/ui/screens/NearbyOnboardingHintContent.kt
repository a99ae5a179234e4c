/*
 * Renders a dismissible onboarding card whose title, two body lines and button text come from
 * string resources. The caller passes in the preferences and a shared Boolean state. The dismiss
 * button sets a flag in the preferences and then sets that state to false. Only the state change
 * hides the card in the running session. The stored flag is kept for later reads of the
 * preferences.
 */
package com.pellavio.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

/** Onboarding-Hinweis in der Nearby-Liste; das Schließen wird in den Prefs gemerkt. */
internal class NearbyOnboardingHintContent(
    private val nearbyOnboardPrefs: SharedPreferences,
    private val showOnboardingHint: MutableState<Boolean>,
) {
    /**
     * This is an extension on AnimatedVisibilityScope, so it can only be called inside an
     * AnimatedVisibility content lambda. The body itself uses nothing from that scope.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
                            // The card fills the full width on primaryContainer. Every text uses
                            // onPrimaryContainer so it keeps contrast against that background.
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.primaryContainer,
                            ) {
                                // The 16dp padding sits inside the card. spacedBy puts 8dp between
                                // each pair of neighbouring children: title, chat text, discovery
                                // text and button.
                                Column(
                                    modifier = Modifier.padding(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Text(
                                        text =
                                            stringResource(id = R.string.nearby_onboarding_title),
                                        style = MaterialTheme.typography.titleSmall,
                                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    )
                                    Text(
                                        text =
                                            stringResource(id = R.string.nearby_onboarding_body_chat),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    )
                                    Text(
                                        text =
                                            stringResource(id = R.string.nearby_onboarding_body_discovery),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    )
                                    // apply() updates the in-memory preferences at once and writes
                                    // to disk in the background, so the click never blocks on
                                    // storage. The key is a literal string. Renaming it would
                                    // leave earlier dismissals stored under the old key.
                                    TextButton(
                                        onClick = {
                                            nearbyOnboardPrefs.edit()
                                                .putBoolean("nearby_onboarding_chat_hint_v1", true)
                                                .apply()
                                        showOnboardingHint.value = false
                                        },
                                    ) {
                                        Text(
                                            text =
                                                stringResource(id = R.string.nearby_onboarding_dismiss),
                                        )
                                    }
                                }
                            }
    }
}
