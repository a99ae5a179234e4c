package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Confirm action for the logout dialog. The callback may be null, and then the button only hides
 * the dialog.
 */
internal class AccountScreenLogoutButton(
    private val `$onLogout`: (() -> Unit)?,
    private val `$showLogoutDialog`: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(
            `$composer`,
            "C1031@49870L115,1035@50075L11,1035@50031L62,1030@49832L337:AccountScreen.kt#2zwz1o",
        )
        // When skipping is allowed and no change is reported, the last output stays and no trace
        // is started.
        if (`$changed` and 0x3 == 0x2 &&
            `$composer`.skipping
        ) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1884682304,
                `$changed`,
                -1,
                "com.pellavio.app.ui.screens.AccountScreen.<anonymous> (AccountScreen.kt:1030)",
            )
        }
        `$composer`.startReplaceGroup(-165905719)
        sourceInformation(`$composer`, "CC(remember):AccountScreen.kt#9igjgp")
        // The handler is rebuilt whenever the logout callback differs from the remembered one,
        // including a change to or from null.
        val `invalid$iv` = `$composer`.changed(`$onLogout`)
        val `$onLogout$iv` = `$onLogout`
        val `$showLogoutDialog$iv` = `$showLogoutDialog`
        var `value$iv` = `$composer`.rememberedValue()
        if (`invalid$iv` || `value$iv` === Composer.Empty) {
            // The dialog is hidden before the callback runs, so it is already closed during
            // logout. The trailing Unit keeps the handler's result Unit when no callback is set.
            val `value$iv$iv` = {
                `$showLogoutDialog$iv`.value = false
                `$onLogout$iv`?.invoke()
                Unit
            }
            `$composer`.updateRememberedValue(`value$iv$iv`)
            `value$iv` = `value$iv$iv`
        }
        val tmp2_onClick = `value$iv` as Function0<Unit>
        `$composer`.endReplaceGroup()
        Button(
            onClick = tmp2_onClick,
            modifier = null,
            enabled = false,
            shape = null,
            colors =
                ButtonDefaults.`buttonColors-ro_MJ88`(
                    MaterialTheme.colorScheme.error,
                    0L,
                    0L,
                    0L,
                    `$composer`,
                    ButtonDefaults.`$stable` shl 12,
                    14,
                ),
            elevation = null,
            border = null,
            contentPadding = null,
            interactionSource = null,
            content = `ComposableSingletons$AccountScreenKt`.lambda_31,
            `$composer` = `$composer`,
            `$changed` = 0x30000000,
            `$default` = 0x1ee,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
