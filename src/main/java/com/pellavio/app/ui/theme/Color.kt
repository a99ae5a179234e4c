package com.pellavio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

// Neutrale Grundfarben, solange in "Design" keine eigene Leisten- oder Hintergrundfarbe gesetzt
// ist (UserPreferences speichert dann 0).
internal val DefaultLightBarColor = Color(0xFFFFFFFF)
internal val DefaultLightBackgroundColor = Color(0xFFF5F5F5)
internal val DefaultDarkBarColor = Color(0xFF1C1C1E)
internal val DefaultDarkBackgroundColor = Color(0xFF121212)

/**
 * Minimum contrast ratio (WCAG, large text) the primary colour needs against the bar before it is
 * used for top-bar titles.
 */
private const val MIN_TITLE_CONTRAST = 3.0f

/** Leistenfarbe des Themes, wenn der Nutzer keine eigene gewählt hat. */
fun defaultBarColor(darkTheme: Boolean): Color =
    if (darkTheme) DefaultDarkBarColor else DefaultLightBarColor

/** Hintergrundfarbe des Themes, wenn der Nutzer keine eigene gewählt hat. */
fun defaultBackgroundColor(darkTheme: Boolean): Color =
    if (darkTheme) DefaultDarkBackgroundColor else DefaultLightBackgroundColor

/**
 * Readable text colour on [background]: black on light colours, white on dark ones. A colour of
 * luminance 0.5 or more counts as light.
 */
fun readableOn(background: Color): Color =
    if (background.luminance() >= 0.5f) Color.Black else Color.White

/** WCAG contrast ratio of two colours, from 1 (same luminance) to 21 (black on white). */
fun contrastRatio(a: Color, b: Color): Float {
    val la = a.luminance()
    val lb = b.luminance()
    return (maxOf(la, lb) + 0.05f) / (minOf(la, lb) + 0.05f)
}

/**
 * Title colour of the top bars. The bars are drawn in `colorScheme.surface` (the bar colour from
 * "Design"); titles take the user's primary colour as long as it stands out enough against that
 * bar, otherwise the plain `onSurface` colour. So the title can differ from `onSurface`.
 */
@Composable
@ReadOnlyComposable
fun topBarTitleColor(): Color {
    val scheme = MaterialTheme.colorScheme
    return if (contrastRatio(scheme.primary, scheme.surface) >= MIN_TITLE_CONTRAST) scheme.primary
    else scheme.onSurface
}
