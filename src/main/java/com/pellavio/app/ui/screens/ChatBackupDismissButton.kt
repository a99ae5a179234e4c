package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatBackupDismissButton(
    private val showChatBackupConsentDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Dismissing only clears showChatBackupConsentDialog. onChatBackupChange is never called,
        // so the backup setting stays unchanged.
        TextButton(onClick = { AppSettingsScreenKt.`AppSettingsScreen$lambda$16`(showChatBackupConsentDialog, false) }, content = `ComposableSingletons$AppSettingsScreenKt`.INSTANCE.`getLambda_51$app_playstoreRelease`())
    }
}
