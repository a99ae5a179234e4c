/*
 * Holds a row-scoped composable lambda that shows the localized cancel label, typed to match the
 * RowScope content slot of buttons.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal val TextButtonCancelLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_name_cancel)) }
