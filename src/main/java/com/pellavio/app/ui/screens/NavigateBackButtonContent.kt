/*
 * Returns a composable lambda for a white back-arrow icon button, labelled from a string resource,
 * that calls onNavigateBack when tapped.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/**
 * The AutoMirrored arrow flips in right-to-left layouts.
 */
internal fun navigateBackButtonContent(
    onNavigateBack: () -> Unit,
): @Composable () -> Unit = {
    IconButton(
        onClick = onNavigateBack,
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.age_verify_back), tint = Color.White) },
    )
}
