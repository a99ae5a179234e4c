/*
 * Button content slot, run inside a RowScope, that shows the localized games_hub string as its
 * only child.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal val gamesHubButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.games_hub))
}
