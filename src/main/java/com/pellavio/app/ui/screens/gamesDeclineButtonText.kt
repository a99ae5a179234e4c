/*
 * Button content slot, run inside a RowScope, that shows the localized games_decline string;
 * gamesInviteDeclineButtonText renders the same text.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal val gamesDeclineButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.games_decline))
}
