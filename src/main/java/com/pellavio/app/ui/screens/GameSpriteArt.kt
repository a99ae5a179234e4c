/*
 * Builds the placeholder images for the "JUMP and Run" sprite set and picks a character's images
 * from that set. solidSprite fills a new bitmap of the given size with one rectangle or ellipse in
 * a single colour. charSprites makes a character's three images from the character's colour.
 * placeholderGameSprites puts every image of GameSprites together, and GameSprites.of returns the
 * images for one character.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint

/** Ein Platzhalterbild, solange die Spielgrafik fehlt: eine einfarbige Form (Rechteck oder Oval). */
private fun solidSprite(w: Int, h: Int, color: Color, oval: Boolean = false): ImageBitmap {
    // Only the drawn shape is painted, so with oval = true the corners outside the ellipse keep
    // the bitmap's initial pixels.
    val image = ImageBitmap(w, h)
    val paint = Paint().apply { this.color = color }
    Canvas(image).apply {
        if (oval) drawOval(0f, 0f, w.toFloat(), h.toFloat(), paint) else drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
    }
    return image
}

private fun charSprites(character: GameCharacter): CharSprites {
    val color = Color(character.color)
    // Each of the three CharSprites slots gets its own 28×40 bitmap in the same colour, so the
    // three images of a character look identical.
    return CharSprites(solidSprite(28, 40, color), solidSprite(28, 40, color), solidSprite(28, 40, color))
}

/** Die Bilder von "JUMP and Run"; ohne Spielgrafik in den Ressourcen je Bild eine einfarbige Form. */
internal fun placeholderGameSprites(): GameSprites = GameSprites(
    mario = charSprites(GameCharacter.MARIO_ALT),
    luigi = charSprites(GameCharacter.LUIGI_ALT),
    peach = charSprites(GameCharacter.PEACH_ALT),
    blockActive = solidSprite(32, 32, Color(0xFFFFB300)),
    blockInactive = solidSprite(32, 32, Color(0xFF795548)),
    groundTile = solidSprite(32, 32, Color(0xFF8D6E63)),
    platformLeft = solidSprite(16, 20, Color(0xFF6D4C41)),
    platformMid = solidSprite(16, 20, Color(0xFF6D4C41)),
    platformRight = solidSprite(16, 20, Color(0xFF6D4C41)),
    cloudLeft = solidSprite(16, 18, Color.White, oval = true),
    cloudMid = solidSprite(16, 18, Color.White),
    cloudRight = solidSprite(16, 18, Color.White, oval = true),
    bgHills = solidSprite(256, 96, Color(0xFF81C784), oval = true),
)

/** Die Bilder der Figur [character]. */
internal fun GameSprites.of(character: GameCharacter): CharSprites = when (character) {
    // The when is exhaustive over the three GameCharacter entries, so a new character needs both a
    // branch here and a matching field in GameSprites.
    GameCharacter.MARIO_ALT -> mario
    GameCharacter.LUIGI_ALT -> luigi
    GameCharacter.PEACH_ALT -> peach
}
