/*
 * Copies the current silhouette toggle from Compose state into the filter's enabled flag.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.LiveSilhouetteFilter

fun applySilhouetteEnabled(
    silhouetteFilter: LiveSilhouetteFilter,
    silhouetteEnabled: MutableState<Boolean>,
) {
    silhouetteFilter.enabled = silhouetteEnabled.value
}
