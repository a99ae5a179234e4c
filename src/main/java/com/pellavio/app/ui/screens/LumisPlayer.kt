package com.pellavio.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random

/** How long one Lumis effect plays before [LumisPlayer] reports back. */
private const val LUMIS_DURATION_MS = 4500

/** Number of particles one effect draws. */
private const val LUMIS_PARTICLES = 28

/** Emojis a Lumis effect is drawn from; an effect picks one per particle. */
internal fun lumisEmojis(type: LumisType): List<String> = when (type) {
    LumisType.NONE -> emptyList()
    LumisType.LOVE -> listOf("❤️", "💖", "💕")
    LumisType.SNOW -> listOf("❄️", "❅", "❆")
    LumisType.KISS -> listOf("💋", "😘")
    LumisType.RAIN -> listOf("💧", "🌧️")
    LumisType.SUMMER -> listOf("☀️", "🌴", "🍉", "😎")
    LumisType.CHRISTMAS -> listOf("🎄", "🎅", "🎁", "⭐")
    LumisType.STRANGER_THINGS -> listOf("💡", "🔴", "🟡", "🔵")
    LumisType.LAST_OF_US -> listOf("🍄", "🦒", "🌿")
    LumisType.MARIO -> listOf("🍄", "⭐", "🪙")
    LumisType.HALLOWEEN -> listOf("🎃", "👻", "🦇", "🕷️")
    LumisType.FIREWORKS -> listOf("🎆", "🎇", "✨")
}

/** One particle: where it starts (fractions of the area), how far it drifts and when it starts. */
private data class LumisParticle(
    val emoji: String,
    val startX: Float,
    val drift: Float,
    val delay: Float,
    val sizeSp: Float,
    val spin: Float,
)

/**
 * Plays the full-screen effect [type] once over [modifier]'s area and then calls [onComplete].
 * Rain and snow fall from the top, fireworks and love rise from the bottom, the rest float down.
 * [LumisType.NONE] draws nothing and completes at once.
 */
@Composable
fun LumisPlayer(type: LumisType, onComplete: () -> Unit, modifier: Modifier = Modifier) {
    val emojis = lumisEmojis(type)
    val particles = remember(type) {
        val rnd = Random(type.ordinal * 31 + 7)
        List(if (emojis.isEmpty()) 0 else LUMIS_PARTICLES) {
            LumisParticle(
                emoji = emojis[rnd.nextInt(emojis.size)],
                startX = rnd.nextFloat(),
                drift = (rnd.nextFloat() - 0.5f) * 0.3f,
                delay = rnd.nextFloat() * 0.5f,
                sizeSp = 18f + rnd.nextFloat() * 22f,
                spin = (rnd.nextFloat() - 0.5f) * 360f,
            )
        }
    }
    val progress = remember(type) { Animatable(0f) }
    LaunchedEffect(type) {
        if (emojis.isNotEmpty()) {
            progress.snapTo(0f)
            progress.animateTo(1f, tween(LUMIS_DURATION_MS, easing = LinearEasing))
        }
        onComplete()
    }
    val rising = type == LumisType.FIREWORKS || type == LumisType.LOVE
    BoxWithConstraints(modifier = modifier) {
        val w = maxWidth
        val h = maxHeight
        particles.forEach { p ->
            // Each particle travels its own part of the run: it starts after its delay and
            // reaches the far edge when the whole effect ends.
            val local = ((progress.value - p.delay) / (1f - p.delay)).coerceIn(0f, 1f)
            if (local > 0f && local < 1f) {
                val y = if (rising) 1f - local else local
                Text(
                    p.emoji,
                    fontSize = p.sizeSp.sp,
                    modifier = Modifier
                        .offset(x = w * (p.startX + p.drift * local), y = h * y - 20.dp)
                        .graphicsLayer {
                            rotationZ = p.spin * local
                            alpha = if (local > 0.85f) (1f - local) / 0.15f else 1f
                        }
                )
            }
        }
    }
}
