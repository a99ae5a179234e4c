/*
 * Button content slot that shows the localized games_decline string, the same output as
 * gamesDeclineButtonText, but kept as a separate value.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal val gamesInviteDeclineButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.games_decline))
}
