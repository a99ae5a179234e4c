/*
 * Renders a user profile screen in Compose: a tappable avatar, the display name, an optional
 * button that hands the user id to a callback, optional info and links cards, an identity line,
 * and a three-column media grid. All inputs arrive through the constructor, and the object is then
 * invoked like a composable with the surrounding scaffold padding. Two caller-owned MutableState
 * holders are shared state: showFullscreenAvatar controls the avatar dialog, and
 * fullscreenMediaUrl controls the media dialog and is also passed to the grid item content. Each
 * dialog clears its own holder on dismiss, and both are emitted after the scrolling column so they
 * draw over it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.local.MessageEntity

/**
 * Holds the profile values for one render; the two MutableState fields belong to the caller, so
 * dialog visibility lives outside this object and is read again on every invocation.
 */
internal class UserProfileContent(
    private val avatarUrl: String?,
    private val displayName: String,
    private val onNavigateToSparksProfile: ((String) -> Unit)?,
    private val userId: String,
    private val info: String?,
    private val isAnonymous: Boolean,
    private val fakeNumber: String,
    private val links: String?,
    private val uriHandler: UriHandler,
    private val mediaMessages: List<MessageEntity>,
    private val showFullscreenAvatar: MutableState<Boolean>,
    private val letheId: String,
    private val fullscreenMediaUrl: MutableState<String?>
) {
    /**
     * Draws the screen; padding is applied to the outer column only, so the dialogs are not inset
     * by it.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Copies each property into a local of the same name so the body reads locals; the null
        // checks on avatarUrl, info and links then smart-cast these vals, including inside click
        // lambdas and dialog content.
        val avatarUrl = avatarUrl
        val displayName = displayName
        val onNavigateToSparksProfile = onNavigateToSparksProfile
        val userId = userId
        val info = info
        val isAnonymous = isAnonymous
        val fakeNumber = fakeNumber
        val links = links
        val uriHandler = uriHandler
        val mediaMessages = mediaMessages
        val showFullscreenAvatar = showFullscreenAvatar
        val letheId = letheId
        val fullscreenMediaUrl = fullscreenMediaUrl
        // The whole column scrolls vertically, which is why the nested grid below must be given a
        // bounded height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues = padding)
                .verticalScroll(state = rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(height = 24.dp))

            // Profile picture (large, square). Tap to expand fullscreen.
            Box(
                modifier = Modifier
                    .size(size = 120.dp)
                    .clip(shape = RoundedCornerShape(size = 16.dp))
                    .clickable {
                        // A tap with no avatar URL does nothing, so the placeholder icon can never
                        // open the fullscreen dialog.
                        if (avatarUrl != null) {
                            showFullscreenAvatar.value = true
                        }
                    }
                    .background(color = MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                // Crop scales the image to cover the 120dp square, cutting off overflow; without a
                // URL a 60dp person icon is centred instead.
                if (avatarUrl != null) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = stringResource(id = R.string.profile_picture_cd),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.size(size = 60.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            Spacer(modifier = Modifier.height(height = 16.dp))
            Text(
                text = displayName,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(height = 16.dp))
            // The button and its 16dp spacer appear only when a callback is supplied, and the
            // click passes userId, not the display name.
            if (onNavigateToSparksProfile != null) {
                OutlinedButton(
                    onClick = { onNavigateToSparksProfile(userId) },
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                ) {
                    UserProfileButtonLabel()
                }
                Spacer(modifier = Modifier.height(height = 16.dp))
            }

            // isNullOrBlank skips the card and its 12dp spacer for null, empty or whitespace-only
            // text such as "   ".
            if (!info.isNullOrBlank()) {
                ElevatedCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(size = 12.dp)
                ) {
                    UserProfileInfoContent(info)
                }
                Spacer(modifier = Modifier.height(height = 12.dp))
            }
            // Exactly one identity line is shown: the labelled letheId for anonymous users,
            // otherwise fakeNumber; the other value is ignored.
            if (isAnonymous) {
                Column(
                    modifier = Modifier,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "LetheID",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.height(height = 2.dp))
                    Text(
                        letheId,
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                Text(
                    fakeNumber,
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Spacer(modifier = Modifier.height(height = 12.dp))

            // Links (clickable, in a card)
            if (!links.isNullOrBlank()) {
                // The whole card is the click target, and links is handed over unchanged as a
                // single URI string.
                ElevatedCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .clickable {
                            // Any exception from openUri is caught, so a tap on an unusable value
                            // leaves the screen as it was.
                            try {
                                uriHandler.openUri(uri = links)
                            } catch (_: Exception) {
                                // Invalid URI - ignore silently
                            }
                        },
                    shape = RoundedCornerShape(size = 12.dp)
                ) {
                    UserProfileLinksContent(links)
                }
                Spacer(modifier = Modifier.height(height = 12.dp))
            }

            // Media grid
            if (mediaMessages.isNotEmpty()) {
                // The media section appears only when mediaMessages has at least one entry, and
                // its header is left-aligned, unlike the centred content above.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Medien",
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(bottom = 8.dp),
                        style = MaterialTheme.typography.titleSmall
                    )
                    // A lazy grid inside a verticalScroll column needs a finite maximum height,
                    // and heightIn(max = 600.dp) supplies it; beyond that the grid scrolls on its
                    // own.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(count = 3),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 600.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // One cell per message in list order; three fixed columns mean 7 messages
                        // fill rows of 3, 3 and 1. Every item reports the same null content type,
                        // so all cells share one reuse pool.
                        items(count = mediaMessages.size, contentType = { null }, itemContent = userProfileMediaItemContent(mediaMessages = mediaMessages, fullscreenMediaUrl = fullscreenMediaUrl))
                    }
                }
                // With media present this spacer and the closing one give 32dp below the grid;
                // without media only the final 16dp remains.
                Spacer(modifier = Modifier.height(height = 16.dp))
            }

            Spacer(modifier = Modifier.height(height = 16.dp))
        }

        // Fullscreen profile picture overlay
        if (showFullscreenAvatar.value && avatarUrl != null) {
            // usePlatformDefaultWidth = false lets the content span the full window width; a back
            // press or outside tap sets the flag to false and closes it.
            Dialog(
                onDismissRequest = { showFullscreenAvatar.value = false },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                UserProfileFullscreenAvatar(showFullscreenAvatar, avatarUrl)
            }
        }

        // Fullscreen media overlay
        val currentMedia = fullscreenMediaUrl.value
        // Reading the value here during composition makes any write to fullscreenMediaUrl reopen
        // or close this dialog; the local snapshot gives the content a non-null String.
        if (currentMedia != null) {
            Dialog(
                onDismissRequest = { fullscreenMediaUrl.value = null },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                // Both the state holder and the captured URL are passed to the fullscreen media
                // content.
                UserProfileFullscreenMedia(fullscreenMediaUrl, currentMedia)
            }
        }
    }
}
