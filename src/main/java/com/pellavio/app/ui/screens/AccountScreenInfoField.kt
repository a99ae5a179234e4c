package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Multiline input for the info dialog, bound to the shared draft. The save action reads the same
 * draft.
 */
internal class AccountScreenInfoField(
    private val `$newInfo`: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C1000@48563L16,998@48471L395:AccountScreen.kt#2zwz1o")
        // When skipping is allowed and no change is reported, the field keeps its last output. The
        // early return comes before the trace starts, so the trace end is never left unmatched.
        if (`$changed` and 0x3 == 0x2 &&
            `$composer`.skipping
        ) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -680578598,
                `$changed`,
                -1,
                "com.pellavio.app.ui.screens.AccountScreen.<anonymous> (AccountScreen.kt:998)",
            )
        }
        // The draft is read before the field is built, so every edit to it makes this group
        // compose again with the new text.
        val tmp0_value = `$newInfo`.value
        val tmp1_modifier = Modifier.fillMaxWidth()
        val tmp2_shape = RoundedCornerShape(12.dp)
        `$composer`.startReplaceGroup(-165947642)
        sourceInformation(`$composer`, "CC(remember):AccountScreen.kt#9igjgp")
        val `$newInfo$iv` = `$newInfo`
        // The setter is built once and stores raw input, spaces and newlines included. Trimming
        // happens only when the draft is saved.
        var `value$iv` = `$composer`.rememberedValue()
        if (`value$iv` === Composer.Empty) {
            val `value$iv$iv`: (String) -> Unit = { `$newInfo$iv`.value = it }
            `$composer`.updateRememberedValue(`value$iv$iv`)
            `value$iv` = `value$iv$iv`
        }
        val tmp3_onValueChange = `value$iv` as Function1<String, Unit>
        `$composer`.endReplaceGroup()
        // The field shows at least two lines and grows to at most five.
        OutlinedTextField(
            value = tmp0_value,
            onValueChange = tmp3_onValueChange,
            modifier = tmp1_modifier,
            enabled = false,
            readOnly = false,
            textStyle = null,
            isError = false,
            visualTransformation = null,
            keyboardOptions = null,
            keyboardActions = null,
            singleLine = false,
            maxLines = 5,
            minLines = 2,
            interactionSource = null,
            label = `ComposableSingletons$AccountScreenKt`.lambda_30,
            placeholder = null,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            shape = tmp2_shape,
            colors = null,
            `$composer` = `$composer`,
            `$changed` = 0x1801b0,
            `$changed1` = 0x36000000,
            `$changed2` = 0,
            `$default` = 0x53ffb8,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
