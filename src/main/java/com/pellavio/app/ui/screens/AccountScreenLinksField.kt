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
 * Single-line input for the links dialog, bound to the shared draft link that the save action
 * reads.
 */
internal class AccountScreenLinksField(
    private val `$newLink`: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C1061@51049L16,1059@50957L369:AccountScreen.kt#2zwz1o")
        // When skipping is allowed and no change is reported, the field keeps its last output. The
        // early return precedes the trace start, so no end call is owed.
        if (`$changed` and 0x3 == 0x2 &&
            `$composer`.skipping
        ) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1898058211,
                `$changed`,
                -1,
                "com.pellavio.app.ui.screens.AccountScreen.<anonymous> (AccountScreen.kt:1059)",
            )
        }
        // The draft is read before the field is built, so each edit makes this group compose again
        // with the new value.
        val tmp0_value = `$newLink`.value
        val tmp1_modifier = Modifier.fillMaxWidth()
        val tmp2_shape = RoundedCornerShape(12.dp)
        `$composer`.startReplaceGroup(-165868090)
        sourceInformation(`$composer`, "CC(remember):AccountScreen.kt#9igjgp")
        val `$newLink$iv` = `$newLink`
        // The setter is built once and writes raw input, spaces included. Trimming is left to the
        // save action.
        var `value$iv` = `$composer`.rememberedValue()
        if (`value$iv` === Composer.Empty) {
            val `value$iv$iv`: (String) -> Unit = { `$newLink$iv`.value = it }
            `$composer`.updateRememberedValue(`value$iv$iv`)
            `value$iv` = `value$iv$iv`
        }
        val tmp3_onValueChange = `value$iv` as Function1<String, Unit>
        `$composer`.endReplaceGroup()
        // Unlike the info field, this input is held to one line.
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
            singleLine = true,
            maxLines = 0,
            minLines = 0,
            interactionSource = null,
            label = `ComposableSingletons$AccountScreenKt`.lambda_40,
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
            `$changed1` = 0xc00000,
            `$changed2` = 0,
            `$default` = 0x5dffb8,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
