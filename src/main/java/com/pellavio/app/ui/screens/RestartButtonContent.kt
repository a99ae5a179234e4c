/*
 * Renders a Material 3 button whose click runs the restart callback and then sets the caller-owned
 * confirmation flag to false; its label is the content lambda passed at construction.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** زرّ تأكيد إعادة التشغيل: يعيد تشغيل الخادم ثم يُخفي نافذة التأكيد. */
internal class RestartButtonContent(
    private val onRestartServer: () -> Unit,
    private val showRestartConfirm: MutableState<Boolean>,
    private val content: @Composable RowScope.() -> Unit,
) {
    /**
     * Being an operator, an instance is called like a composable function, e.g. restartButton().
     */
    @Composable
    operator fun invoke() {
        // Writing false to the shared MutableState recomposes whatever reads that flag.
        Button(
            onClick = {
                onRestartServer()
                showRestartConfirm.value = false
            },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            content = content,
        )
    }
}
