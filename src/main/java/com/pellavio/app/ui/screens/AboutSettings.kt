package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Copyright
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/**
 * The caller supplies the handler, so the UriHandler passed in decides how the address is opened.
 */
internal class AboutSettings(
    private val uriHandler: UriHandler
) {
    @Composable
    operator fun invoke(p1: ColumnScope) {
        SettingsItem(
            icon     = Icons.Default.Info,
            title    = stringResource(R.string.info_version),
            subtitle = "10.4.240",
            action   = { IconButton(onClick = {}) { Icon(Icons.Default.OpenInNew, null) } }
        )
        SettingsItem(
            icon     = Icons.Default.Copyright,
            title    = "Copyright",
            subtitle = stringResource(R.string.info_copyright),
            action   = { IconButton(onClick = {}) { Icon(Icons.Default.OpenInNew, null) } }
        )
        // This row passes an onClick handler rather than an action button, and that click is what
        // opens the address through uriHandler.
        SettingsItem(
            icon     = Icons.Default.MusicNote,
            title    = "Music by Example Artist",
            subtitle = "music.example",
            onClick  = { uriHandler.openUri("https://music.example") }
        )
    }
}
