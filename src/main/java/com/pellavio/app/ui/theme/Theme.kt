package com.pellavio.app.ui.theme

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Material-Theme der App aus den Design-Einstellungen des Nutzers.
 *
 * - [darkTheme]: helles oder dunkles Grundschema (aus ThemeMode, SYSTEM folgt dem Gerät).
 * - [primaryColor] / [accentColor]: Haupt- und Akzentfarbe (primary / secondary).
 * - [barColor]: eigene Leistenfarbe oder null für die Standardfarbe; die Leisten (Top- und
 *   Bottom-Bar) zeichnen sich in `colorScheme.surface`.
 * - [backgroundColor]: eigene Hintergrundfarbe oder null für die Standardfarbe.
 *
 * Text- und Symbolfarben auf diesen Flächen werden nach ihrer Helligkeit gewählt, damit sie
 * lesbar bleiben. Die Systemleisten bekommen helle oder dunkle Symbole passend zur Leistenfarbe.
 */
@Composable
fun SecureChatTheme(
    darkTheme: Boolean,
    primaryColor: Color,
    accentColor: Color,
    barColor: Color?,
    backgroundColor: Color?,
    content: @Composable () -> Unit,
) {
    val colorScheme = remember(darkTheme, primaryColor, accentColor, barColor, backgroundColor) {
        secureChatColorScheme(darkTheme, primaryColor, accentColor, barColor, backgroundColor)
    }

    // Status- und Navigationsleiste liegen über den (randlos gezeichneten) App-Leisten, daher
    // richten sich ihre Symbole nach der Leistenfarbe.
    val view = LocalView.current
    if (!view.isInEditMode) {
        val lightBars = colorScheme.surface.luminance() >= 0.5f
        SideEffect {
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = lightBars
                isAppearanceLightNavigationBars = lightBars
            }
        }
    }

    MaterialTheme(colorScheme = colorScheme, content = content)
}

/**
 * Builds the scheme from the light or dark baseline and replaces the colours the user can choose.
 * Containers of the primary colour are mixed towards the background, so they stay quieter than
 * the colour itself.
 */
internal fun secureChatColorScheme(
    darkTheme: Boolean,
    primaryColor: Color,
    accentColor: Color,
    barColor: Color?,
    backgroundColor: Color?,
): ColorScheme {
    val base = if (darkTheme) darkColorScheme() else lightColorScheme()
    val surface = barColor ?: defaultBarColor(darkTheme)
    val background = backgroundColor ?: defaultBackgroundColor(darkTheme)
    val onSurface = readableOn(surface)
    val onBackground = readableOn(background)
    val primaryContainer = lerp(primaryColor, background, 0.7f)
    val secondaryContainer = lerp(accentColor, background, 0.7f)
    return base.copy(
        primary = primaryColor,
        onPrimary = readableOn(primaryColor),
        primaryContainer = primaryContainer,
        onPrimaryContainer = readableOn(primaryContainer),
        inversePrimary = lerp(primaryColor, onBackground, 0.4f),
        secondary = accentColor,
        onSecondary = readableOn(accentColor),
        secondaryContainer = secondaryContainer,
        onSecondaryContainer = readableOn(secondaryContainer),
        background = background,
        onBackground = onBackground,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = lerp(surface, onSurface, 0.08f),
        onSurfaceVariant = lerp(onSurface, surface, 0.3f),
        surfaceTint = primaryColor,
    )
}
