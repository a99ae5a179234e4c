package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Save action for the info dialog. It passes the trimmed draft to the update callback and then
 * hides the dialog.
 */
internal class AccountScreenInfoSaveButton(
    private val `$onUpdateInfo`: (String) -> Unit,
    private val `$newInfo`: MutableState<String>,
    private val `$showInfoDialog`: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C1009@48945L111,1009@48928L182:AccountScreen.kt#2zwz1o")
        // When skipping is allowed and the flags report no change, the earlier output is kept and
        // nothing below runs. No trace is started on that path, so none needs ending.
        if (`$changed` and 0x3 == 0x2 &&
            `$composer`.skipping
        ) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -572802689,
                `$changed`,
                -1,
                "com.pellavio.app.ui.screens.AccountScreen.<anonymous> (AccountScreen.kt:1009)",
            )
        }
        `$composer`.startReplaceGroup(-165935323)
        sourceInformation(`$composer`, "CC(remember):AccountScreen.kt#9igjgp")
        // Only a new update callback rebuilds the handler. The draft and dialog flags are read
        // through their state holders at click time, so the cached handler still sees the latest
        // text.
        val `invalid$iv` = `$composer`.changed(`$onUpdateInfo`)
        val `$onUpdateInfo$iv` = `$onUpdateInfo`
        val `$newInfo$iv` = `$newInfo`
        val `$showInfoDialog$iv` = `$showInfoDialog`
        var `value$iv` = `$composer`.rememberedValue()
        if (`invalid$iv` || `value$iv` === Composer.Empty) {
            // Whitespace at both ends is dropped, so "  hi \n" is sent as "hi" and an all-blank
            // draft as "". The callback runs before the dialog is hidden.
            val `value$iv$iv` = {
                `$onUpdateInfo$iv`(
                    `$newInfo$iv`.value
                        .trim(),
                )
                `$showInfoDialog$iv`.value = false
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
            colors = null,
            elevation = null,
            border = null,
            contentPadding = null,
            interactionSource = null,
            content = `ComposableSingletons$AccountScreenKt`.lambda_26,
            `$composer` = `$composer`,
            `$changed` = 0x30000000,
            `$default` = 0x1fe,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
