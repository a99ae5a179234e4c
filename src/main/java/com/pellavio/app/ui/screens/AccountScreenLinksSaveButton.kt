package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Save action for the links dialog. It passes the trimmed draft link to the update callback, then
 * hides the dialog.
 */
internal class AccountScreenLinksSaveButton(
    private val `$onUpdateLinks`: (String) -> Unit,
    private val `$newLink`: MutableState<String>,
    private val `$showLinksDialog`: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C1069@51405L113,1069@51388L184:AccountScreen.kt#2zwz1o")
        // When skipping is allowed and no change is reported, the earlier output is kept and
        // nothing below runs, trace included.
        if (`$changed` and 0x3 == 0x2 &&
            `$composer`.skipping
        ) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1790282302,
                `$changed`,
                -1,
                "com.pellavio.app.ui.screens.AccountScreen.<anonymous> (AccountScreen.kt:1069)",
            )
        }
        `$composer`.startReplaceGroup(-165856601)
        sourceInformation(`$composer`, "CC(remember):AccountScreen.kt#9igjgp")
        // Only a new update callback rebuilds the handler. The link and dialog flags are read
        // through their holders when clicked, so the cached handler sees the current draft.
        val `invalid$iv` = `$composer`.changed(`$onUpdateLinks`)
        val `$onUpdateLinks$iv` = `$onUpdateLinks`
        val `$newLink$iv` = `$newLink`
        val `$showLinksDialog$iv` = `$showLinksDialog`
        var `value$iv` = `$composer`.rememberedValue()
        if (`invalid$iv` || `value$iv` === Composer.Empty) {
            // The link is trimmed first, so " x.org " becomes "x.org" and a blank entry becomes
            // "". Hiding the dialog comes after the callback returns.
            val `value$iv$iv` = {
                `$onUpdateLinks$iv`(
                    `$newLink$iv`.value
                        .trim(),
                )
                `$showLinksDialog$iv`.value = false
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
            content = `ComposableSingletons$AccountScreenKt`.lambda_36,
            `$composer` = `$composer`,
            `$changed` = 0x30000000,
            `$default` = 0x1fe,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
