package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Dismiss action for the links dialog. It hides the dialog without saving and leaves the draft
 * link untouched.
 */
internal class AccountScreenLinksCancelButton(
    private val `$showLinksDialog`: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C1075@51655L27,1075@51634L140:AccountScreen.kt#2zwz1o")
        // When skipping is allowed and no change is reported, this group keeps its last output and
        // returns before the trace starts.
        if (`$changed` and 0x3 == 0x2 &&
            `$composer`.skipping
        ) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                743587712,
                `$changed`,
                -1,
                "com.pellavio.app.ui.screens.AccountScreen.<anonymous> (AccountScreen.kt:1075)",
            )
        }
        // The remembered handler lives in this slot, so start and end calls must stay paired
        // around it.
        `$composer`.startReplaceGroup(-165848687)
        sourceInformation(`$composer`, "CC(remember):AccountScreen.kt#9igjgp")
        val `$showLinksDialog$iv` = `$showLinksDialog`
        var `value$iv` = `$composer`.rememberedValue()
        // The handler has no key and is created only when the slot is empty. A later, different
        // state holder would not replace it.
        if (`value$iv` === Composer.Empty) {
            val `value$iv$iv` = { `$showLinksDialog$iv`.value = false }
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
            content = `ComposableSingletons$AccountScreenKt`.lambda_37,
            `$composer` = `$composer`,
            `$changed` = 0x30000006,
            `$default` = 0x1fe,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
