package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class InstagramInputField(private val newVal: MutableState<String>) : @Composable() ()->Unit {
    @Composable
    override fun invoke() {
        OutlinedTextField(
            value = newVal.value,
            onValueChange = remember {
                { it: String ->
                    newVal.value = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = `ComposableSingletons$AccountScreenKt`.`lambda-45`,
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
    }
}
