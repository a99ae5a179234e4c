package com.pellavio.app.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small seasonal decorations of the contact list's top bar (and the login screen). Each one is an
// emoji drawn at the given size with a gentle looping motion, so they need no image assets.

/** Emoji text sized to fit a box of [size]. */
@Composable
private fun DecorationEmoji(emoji: String, size: Dp, modifier: Modifier = Modifier) {
    val fontSize = with(LocalDensity.current) { (size * 0.8f).toSp() }
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Text(emoji, fontSize = fontSize)
    }
}

/** Two Easter eggs that wobble in turn. */
@Composable
fun EasterEggsDecoration(modifier: Modifier = Modifier, size: Dp = 30.dp) {
    val transition = rememberInfiniteTransition(label = "easterEggs")
    val angle by transition.animateFloat(
        initialValue = -12f, targetValue = 12f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "eggAngle"
    )
    Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
        DecorationEmoji("🥚", size, Modifier.graphicsLayer { rotationZ = angle })
        DecorationEmoji("🐣", size, Modifier.graphicsLayer { rotationZ = -angle })
    }
}

/** A reindeer that bobs up and down. */
@Composable
fun XmasReindeerDecoration(modifier: Modifier = Modifier, size: Dp = 40.dp) {
    val transition = rememberInfiniteTransition(label = "reindeer")
    val bob by transition.animateFloat(
        initialValue = 0f, targetValue = -4f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "reindeerBob"
    )
    DecorationEmoji("🦌", size, modifier.graphicsLayer { translationY = bob * density })
}

/** Snowflakes that turn slowly. */
@Composable
fun SnowflakesDecoration(modifier: Modifier = Modifier, size: Dp = 40.dp) {
    val transition = rememberInfiniteTransition(label = "snowflakes")
    val angle by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)), label = "snowAngle"
    )
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        DecorationEmoji("❄", size / 2, Modifier.graphicsLayer { rotationZ = angle })
        DecorationEmoji("❄", size / 2, Modifier.graphicsLayer { rotationZ = -angle })
    }
}

/** Two pumpkin heads that sway against each other. */
@Composable
fun PumpkinHeadsDecoration(modifier: Modifier = Modifier, size: Dp = 40.dp) {
    val transition = rememberInfiniteTransition(label = "pumpkins")
    val angle by transition.animateFloat(
        initialValue = -8f, targetValue = 8f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pumpkinAngle"
    )
    Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
        DecorationEmoji("🎃", size * 0.7f, Modifier.graphicsLayer { rotationZ = angle })
        DecorationEmoji("🎃", size * 0.7f, Modifier.graphicsLayer { rotationZ = -angle })
    }
}

/**
 * The contact list's mascot in the costume of [eventMode] ("easter", "may", "xmas", "halloween";
 * any other value shows the plain mascot). [hatOnly] draws just the event's hat, [showText] adds
 * the event's greeting below it.
 */
@Composable
fun ContactListMascotAnimation(
    eventMode: String,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    showText: Boolean = true,
    hatOnly: Boolean = false,
) {
    val transition = rememberInfiniteTransition(label = "mascot")
    val hop by transition.animateFloat(
        initialValue = 0f, targetValue = -3f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "mascotHop"
    )
    val (mascot, hat, greeting) = when (eventMode) {
        "easter" -> Triple("🐰", "🥚", "Frohe Ostern!")
        "may" -> Triple("🐝", "🌼", "Schönen Mai!")
        "xmas" -> Triple("⛄", "🎅", "Frohe Weihnachten!")
        "halloween" -> Triple("👻", "🎃", "Happy Halloween!")
        else -> Triple("🐱", "", "")
    }
    Column(
        modifier = modifier.graphicsLayer { translationY = hop * density },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (hatOnly) {
            if (hat.isNotEmpty()) DecorationEmoji(hat, size)
        } else {
            DecorationEmoji(mascot, size)
        }
        if (showText && greeting.isNotEmpty()) {
            Text(greeting, fontSize = 10.sp)
        }
    }
}
