/*
 * Builds the body of a nearby-profile card: a tappable photo area with a darkening overlay, the
 * profile info and an expand button on top, and a collapsible question section below. Every piece
 * of state it reads or flips arrives from the caller through the constructor, and invoke only
 * renders from it. The toggle button writes expanded, and AnimatedVisibility reads it to show or
 * hide the NearbyProfileCardContent section. Question text, sending flag and hint dismissal go on
 * to the child composables unchanged, so they and the caller share one copy.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.pellavio.app.data.network.NearbyAnonQuestion
import com.pellavio.app.data.network.NearbyProfileResponse
import com.pellavio.app.ui.MainViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Renders the card body in the caller's ColumnScope, given as invoke's argument. All the state
 * it changes is owned by the caller.
 */
internal class NearbyProfileCardColumnContent(
    private val onImageClick: (() -> Unit)?,
    private val fontSizeMultiplier: Float,
    private val profile: NearbyProfileResponse,
    private val showInfoHint: Boolean,
    private val infoHintDismissed: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val onLike: () -> Unit,
    private val expanded: MutableState<Boolean>,
    private val profileQuestions: List<NearbyAnonQuestion>,
    private val questionFieldBringIntoView: BringIntoViewRequester,
    private val cardScope: CoroutineScope,
    private val viewModel: MainViewModel,
    private val questionText: MutableState<String>,
    private val isSendingQuestion: MutableState<Boolean>
) {
    /**
     * The caller's ColumnScope is only brought into scope with with(); the layout itself is the
     * inner Column. Because the state holders are MutableState, any change to expanded or the hint
     * flag recomposes this function.
     */
    @Composable
    operator fun invoke(cardContent: ColumnScope) { with(cardContent) {
        // Stacks the fixed-height image Box above the animated question section, so expanding
        // pushes the section below the photo, not over it.
        Column {
            // Bild-Bereich
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(480.dp)
                    .then(
                        if (onImageClick != null) {
                            // The click modifier is added only when a callback exists; with null
                            // the photo area gets no click handling or ripple at all.
                            Modifier.clickable { onImageClick() }
                        } else {
                            Modifier
                        }
                    )
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color(0xFF90A4AE),
                                    Color(0xFF546E7A)
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // An image URL that is null, empty or only whitespace falls through to the
                    // placeholder icon.
                    val imgUrl = profile.nearbyImageUrl
                    if (!imgUrl.isNullOrBlank()) {
                        // A value already starting with "http" (which also covers "https") is used
                        // as given; anything else, such as "/img/1.jpg", gets the fixed base
                        // address prepended with no separator, so relative paths must begin with a
                        // slash.
                        val absoluteUrl = if (imgUrl.startsWith("http")) imgUrl else "https://app.example$imgUrl"
                        AsyncImage(
                            model = absoluteUrl,
                            contentDescription = "Profilfoto",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Fallback shown centred on the gradient background when there is no image
                        // URL.
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size(140.dp),
                            tint = Color.White.copy(alpha = 0.4f)
                        )
                    }
                }

                // Drawn after the image, so it lies on top of it. startY is in pixels, not dp: at
                // density 2.0 the 480.dp box is 960 px tall, so darkening starts about two-thirds
                // of the way down.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.8f)
                                ),
                                startY = 650f
                            )
                        )
                )

                // Info-Bereich (scaled text)
                val density = LocalDensity.current
                // Replaces only fontScale and keeps density, so sp text in the info block grows
                // while dp sizes stay fixed. With a system fontScale of 1.0 and a multiplier of
                // 1.2, text renders at 1.2.
                CompositionLocalProvider(
                    LocalDensity provides androidx.compose.ui.unit.Density(
                        density = density.density,
                        fontScale = density.fontScale * fontSizeMultiplier
                    )
                ) {
                    // Receives the enclosing BoxScope so it can align itself inside the image
                    // area; it is declared after the overlay so it draws above it.
                    NearbyProfileInfoContent(
                        cardContent = this@Box,
                        profile = profile,
                        showInfoHint = showInfoHint,
                        infoHintDismissed = infoHintDismissed,
                        onDismiss = onDismiss,
                        onLike = onLike
                    )
                }

                // Expand/Collapse Button
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 6.dp)
                ) {
                    // Flips the shared expanded state; the AnimatedVisibility below reads the same
                    // holder, so one tap toggles the question section.
                    IconButton(
                        onClick = { expanded.value = !expanded.value },
                        modifier = Modifier
                            .size(36.dp)
                            .background(
                                color = Color.Black.copy(alpha = 0.3f),
                                shape = androidx.compose.foundation.shape.CircleShape
                            )
                    ) {
                        // Given the state holder, not a Boolean, so the icon can reflect the
                        // current expanded value.
                        ExpandToggleIcon(expanded)
                    }

                }
            }

            // Fragen-Bereich
            AnimatedVisibility(
                visible = expanded.value,
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                // Built anew on each recomposition of this lambda and called straight away with
                // the lambda's receiver. It renders only while expanded is true, and the question
                // text and sending flag it changes belong to the caller.
                NearbyProfileCardContent(
                    profileQuestions = profileQuestions,
                    questionFieldBringIntoView = questionFieldBringIntoView,
                    cardScope = cardScope,
                    viewModel = viewModel,
                    profile = profile,
                    questionText = questionText,
                    isSendingQuestion = isSendingQuestion
                )(this)
            }
        }
    } }
}
