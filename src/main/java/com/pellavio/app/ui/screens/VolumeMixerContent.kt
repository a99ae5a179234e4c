/*
 * Shows the editor's volume sliders inside an animated visibility block. Each slider reads and
 * writes its own float state, so every change flows straight back to the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

/** Volume sliders: original audio (hidden while muted) + music track. */
@Composable
internal fun AnimatedVisibilityScope.VolumeMixerContent(
    isOriginalMuted: MutableState<Boolean>,
    originalVolume: MutableFloatState,
    musicVolume: MutableFloatState,
) {
    Column {
        // While the original audio is muted, its slider and the spacer below it are left out.
        // originalVolume keeps its last value and shows again unchanged once the audio is unmuted.
        if (!isOriginalMuted.value) {
            VolumeSliderRow(
                label = stringResource(R.string.spark_editor_original_label),
                value = originalVolume.floatValue,
                onValueChange = { originalVolume.floatValue = it },
            )
            // The spacer sits inside the condition, so no gap remains above the music row when the
            // original row is hidden.
            Spacer(Modifier.height(6.dp))
        }
        // The music slider is always shown, whatever the mute state.
        VolumeSliderRow(
            label = stringResource(R.string.spark_editor_music_label),
            value = musicVolume.floatValue,
            onValueChange = { musicVolume.floatValue = it },
        )
    }
}
