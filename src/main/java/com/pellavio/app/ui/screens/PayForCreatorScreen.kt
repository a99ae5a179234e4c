/*
 * Static information screen in a Scaffold with a back arrow: a heading and intro, a card with four
 * creator benefits, a card about the fee, and an apply button. It holds no state and makes no
 * calls; the back arrow and the apply button only invoke the callbacks passed in. The fee amount
 * is not in this code but in the creator_bewerbung_fee string.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

/**
 * What becoming a creator costs and brings: the one-time fee of 1000 Styx and what creators can
 * do. The button leads to the application form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayForCreatorScreen(
    onBack: () -> Unit,
    onCreatorApply: () -> Unit,
) {
    // The Scaffold padding is applied before verticalScroll in the content, so the scroll area
    // starts below the top bar while the inner 16 dp padding scrolls along with the text.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.pay_for_creator_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Labelled from general_back so screen readers announce the arrow.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Werde Creator", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Drawn in onSurfaceVariant so the intro reads as secondary to the heading.
            Text(
                "Als Creator veröffentlichst du Beiträge, Sparks und Artikel, verkaufst Inhalte gegen Styx und gehst live.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Each benefit is one icon-and-text line; the 12 dp gap between them comes from this
            // inner Column.
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    PayForCreatorBenefit(Icons.Default.Star, "Eigenes Creator-Profil mit Abonnenten")
                    PayForCreatorBenefit(Icons.Default.Payments, "Kostenpflichtige Inhalte und Artikel anbieten")
                    PayForCreatorBenefit(Icons.Default.Videocam, "Livestreams mit Chat und Spendenziel")
                    PayForCreatorBenefit(Icons.Default.Diamond, "Einnahmen in Diamanten tauschen und auszahlen lassen")
                }
            }
            // Fee card: the amount and approval note come from string resources, with the
            // deduction note between them as fixed text.
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.creator_bewerbung_fee), fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Die Gebühr wird beim Absenden der Bewerbung von deinem Styx-Guthaben abgezogen.",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(R.string.creator_bewerbung_approval_info),
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Full width and 52 dp tall; it only calls onCreatorApply, and nothing is charged from
            // this screen.
            Button(onClick = onCreatorApply, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text("Jetzt bewerben")
            }
        }
    }
}

/**
 * One benefit line: a 24 dp icon in primary, a 12 dp gap, then the text. The icon has no content
 * description, so only the text is read out.
 */
@Composable
private fun PayForCreatorBenefit(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Text(text)
    }
}
