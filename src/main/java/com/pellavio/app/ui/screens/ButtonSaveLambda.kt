/*
 * Holds a composable lambda showing the localized save label as text, typed with a RowScope
 * receiver to fit button content slots.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal val ButtonSaveLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_name_save)) }
