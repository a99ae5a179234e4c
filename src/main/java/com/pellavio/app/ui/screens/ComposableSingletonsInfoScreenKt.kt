/*
 * Renders the changelog as a stack of collapsible rows, one per entry of AppChangelog.entries,
 * placed inside a caller's Column. Each row keeps its own remembered expanded flag. Tapping the
 * header flips that flag, which swaps the trailing chevron, hides or shows the short summary, and
 * adds or removes the bulleted item list below the header. The first entry gets a different icon
 * and starts expanded, and the rest start collapsed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellavio.app.AppChangelog

/** Changelog section content; only the newest entry starts expanded. */
val infoChangelogContent: @Composable ColumnScope.() -> Unit = {
    AppChangelog.entries.forEachIndexed { index, entry ->
        if (index > 0) {
            // Dividers go only between entries, so none appears above the first; three entries
            // give two dividers.
            HorizontalDivider()
        }
        // Each loop iteration's remember holds its own state, so toggling one entry leaves the
        // others unchanged; index == 0 makes only the first start open.
        var expanded by remember { mutableStateOf(index == 0) }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
        ) {
            // While expanded, the subtitle is empty because the full item list below replaces the
            // short summary.
            SettingsItem(
                if (index == 0) Icons.Filled.NewReleases else Icons.Filled.History,
                "Version " + entry.version + "  \u2013  " + entry.title,
                if (expanded) "" else entry.shortSummary,
                { expanded = !expanded },
                trailing = {
                    Icon(
                        if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = null
                    )
                }
            )
            if (expanded) {
                // Indents the item list 56.dp from the start edge and 16.dp from the end, with
                // 4.dp between items.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 56.dp, end = 16.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // An entry with no items still shows an empty column that adds 12.dp of bottom
                    // padding.
                    for (item in entry.items) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                text = "\u2022",
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Item text uses onSurface at 80% opacity, so it is dimmer than the
                            // full-colour bullet beside it.
                            Text(
                                text = item,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
