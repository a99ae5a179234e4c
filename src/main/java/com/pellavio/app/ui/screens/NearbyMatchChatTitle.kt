/*
 * Builds the chat top-bar title for a nearby match: a 38dp circular avatar followed by the
 * partner's username. The avatar shows the partner image when its URL is non-blank, and a person
 * icon otherwise. When both the detail callback and the match are present, tapping the avatar
 * first asks the view model to load that partner's profile. It then navigates with the same
 * partner id, so loading starts before the detail screen opens. Without a match, the text falls
 * back to a localized string resource.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.network.NearbyMatch
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadNearbyProfileById
import com.pellavio.app.ui.theme.topBarTitleColor

// ─── Top Bar ─────────────────────────────────────────────────────────────────
internal class NearbyMatchChatTitle(
    private val onNavigateToNearbyDetail: ((String) -> Unit)?,
    private val match: NearbyMatch?,
    private val viewModel: MainViewModel
) {
    @Composable
    operator fun invoke() {
        val navigateToDetail = onNavigateToNearbyDetail
        val currentMatch = match
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .then(
                        if (navigateToDetail == null || currentMatch == null) Modifier
                        else Modifier.clickable(
                            onClick = {
                                viewModel.loadNearbyProfileById(currentMatch.partnerId)
                                navigateToDetail(currentMatch.partnerId)
                            }
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                val matchImageUrl =
                    if (match == null) null else match.partnerImageUrl
                // This covers both a missing match and a blank URL, and either case shows the
                // person icon instead of a network image.
                if (matchImageUrl.isNullOrBlank()) {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp)
                    )
                } else {
                    val partnerImageUrl = matchImageUrl
                    // Relative image paths are served from the app's backend
                    val url = (
                            if (partnerImageUrl.startsWith(
                                    "http",
                                    false
                                )
                            ) partnerImageUrl else "https://app.example$partnerImageUrl"
                            )
                    // Fills the 38dp box and crops to the circle; while loading or after a
                    // failure, only the surfaceVariant background shows.
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }
            }
            Spacer(
                modifier = Modifier.width(10.dp)
            )
            // The elvis below substitutes the localized fallback title whenever this is null, as
            // when no match is loaded.
            val fallback = if (match != null) {
                match.partnerUsername
            } else null
            Text(
                text = fallback
                    ?: stringResource(R.string.nearby_chat_title_fallback),
                fontWeight = FontWeight.SemiBold,
                color = topBarTitleColor()
            )
        }
    }
}
