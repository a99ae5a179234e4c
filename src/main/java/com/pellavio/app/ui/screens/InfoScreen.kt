/*
 * Shows a scrollable app-info page inside a Scaffold whose top bar carries the settings_app_info
 * title and a back button that calls onBack. The body stacks an about section, built by
 * AboutSettings from the current URI handler, and a "Neuigkeiten" section filled with
 * infoChangelogContent, separated and closed by spacers.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.ui.theme.topBarTitleColor

/** App-Info: Version, Copyright und Musik-Nachweis ([AboutSettings]) sowie der Changelog. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoScreen(
    onBack: () -> Unit,
) {
    // The composition's UriHandler is read here, outside the scrolling body, and handed to
    // AboutSettings.
    val uriHandler = LocalUriHandler.current
    // The Scaffold's inner padding is applied before verticalScroll, so the scrolling area starts
    // below the top bar. The extra 8 dp top padding lies inside the scrolled content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_app_info)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The general_back string is the button's content description for screen
                        // readers.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = topBarTitleColor(),
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp),
        ) {
            // AboutSettings(uriHandler) returns a content block, which is invoked at once with
            // this section's scope as receiver.
            SettingsSection(stringResource(R.string.settings_about_section)) { AboutSettings(uriHandler)(this) }
            Spacer(Modifier.height(16.dp))
            // Unlike the about section, the changelog content is passed to SettingsSection as it
            // is, without being wrapped.
            SettingsSection("Neuigkeiten", infoChangelogContent)
            // The trailing 32 dp keeps the last section clear of the bottom edge when scrolled to
            // the end.
            Spacer(Modifier.height(32.dp))
        }
    }
}
