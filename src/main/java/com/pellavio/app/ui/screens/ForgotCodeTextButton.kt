package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Content for the text button that leaves the email reset dialog for the forgot-code dialog.
 */
internal class ForgotCodeTextButton(
    private val showEmailResetDialog: MutableState<Boolean>,
    private val showForgotCodeDialog: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C498@24326L116,498@24305L186:LoginScreen.kt#2zwz1o")
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1881366835,
                    changed,
                    -1,
                    "com.pellavio.app.ui.screens.LoginScreen.<anonymous> (LoginScreen.kt:498)",
                )
            }
            composer.startReplaceGroup(2068656262)
            sourceInformation(composer, "CC(remember):LoginScreen.kt#9igjgp")
            var onClick = composer.rememberedValue()
            // The handler is remembered with no keys, so it is built once. It keeps this
            // instance's state objects from the first composition.
            if (onClick == Composer.Empty) {
                val function0: () -> Unit =
                    {
                        this.showEmailResetDialog.value = false
                        this.showForgotCodeDialog.value = true
                    }
                composer.updateRememberedValue(function0)
                onClick = function0
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            TextButton(
                onClick = onClick as () -> Unit,
                modifier = null,
                enabled = true,
                shape = null,
                colors = null,
                elevation = null,
                border = null,
                contentPadding = null,
                interactionSource = null,
                content = ComposableSingletonsLoginScreen.lambda12,
                composer,
                805306374,
                510,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
