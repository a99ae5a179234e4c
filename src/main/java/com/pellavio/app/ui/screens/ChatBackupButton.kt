package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatBackupButton(
    private val onChatBackupChange: (Boolean) -> Unit,
    private val showChatBackupConsentDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Sets showChatBackupConsentDialog to false first, then reports true. Only this confirm
        // button turns chat backup on.
        TextButton(onClick = {
            AppSettingsScreenKt.`AppSettingsScreen$lambda$16`(showChatBackupConsentDialog, false)
            onChatBackupChange(true)
        }, content = `ComposableSingletons$AppSettingsScreenKt`.INSTANCE.`getLambda_50$app_playstoreRelease`())
    }
}
