package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Dismiss action for the logout dialog. It only hides the dialog and never invokes the logout
 * callback.
 */
internal class AccountScreenLogoutCancelButton(
    private val `$showLogoutDialog`: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C1039@50252L28,1039@50231L141:AccountScreen.kt#2zwz1o")
        // When skipping is allowed and no change is reported, the button keeps its last output and
        // the trace below is not started.
        if (`$changed` and 0x3 == 0x2 &&
            `$composer`.skipping
        ) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                123585022,
                `$changed`,
                -1,
                "com.pellavio.app.ui.screens.AccountScreen.<anonymous> (AccountScreen.kt:1039)",
            )
        }
        // The remembered handler occupies this slot, so start and end must stay paired, with
        // nothing conditional between them.
        `$composer`.startReplaceGroup(-165893582)
        sourceInformation(`$composer`, "CC(remember):AccountScreen.kt#9igjgp")
        val `$showLogoutDialog$iv` = `$showLogoutDialog`
        var `value$iv` = `$composer`.rememberedValue()
        // The handler has no key and is built only while the slot is empty. It keeps the first
        // state holder it captured.
        if (`value$iv` === Composer.Empty) {
            val `value$iv$iv` = { `$showLogoutDialog$iv`.value = false }
            `$composer`.updateRememberedValue(`value$iv$iv`)
            `value$iv` = `value$iv$iv`
        }
        val tmp3_onClick = `value$iv` as Function0<Unit>
        `$composer`.endReplaceGroup()
        TextButton(
            onClick = tmp3_onClick,
            modifier = null,
            enabled = false,
            shape = null,
            colors = null,
            elevation = null,
            border = null,
            contentPadding = null,
            interactionSource = null,
            content = `ComposableSingletons$AccountScreenKt`.lambda_32,
            `$composer` = `$composer`,
            `$changed` = 0x30000006,
            `$default` = 0x1fe,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
