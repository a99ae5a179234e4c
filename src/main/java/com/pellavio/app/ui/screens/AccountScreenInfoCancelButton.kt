package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Dismiss action for the info dialog. It hides the dialog, calls no update callback, and leaves
 * the draft text as typed.
 */
internal class AccountScreenInfoCancelButton(
    private val `$showInfoDialog`: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C1015@49193L26,1015@49172L139:AccountScreen.kt#2zwz1o")
        // When skipping is allowed and no change is reported, this group keeps its last output and
        // returns before any trace starts.
        if (`$changed` and 0x3 == 0x2 &&
            `$composer`.skipping
        ) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1961067325,
                `$changed`,
                -1,
                "com.pellavio.app.ui.screens.AccountScreen.<anonymous> (AccountScreen.kt:1015)",
            )
        }
        // The remembered handler lives in this slot, so the start and end calls must stay paired
        // around it.
        `$composer`.startReplaceGroup(-165927472)
        sourceInformation(`$composer`, "CC(remember):AccountScreen.kt#9igjgp")
        val `$showInfoDialog$iv` = `$showInfoDialog`
        var `value$iv` = `$composer`.rememberedValue()
        // The handler has no key and is built only when the slot is empty. A different state
        // holder passed on a later pass does not replace it.
        if (`value$iv` === Composer.Empty) {
            val `value$iv$iv` = { `$showInfoDialog$iv`.value = false }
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
            content = `ComposableSingletons$AccountScreenKt`.lambda_27,
            `$composer` = `$composer`,
            `$changed` = 0x30000006,
            `$default` = 0x1fe,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
