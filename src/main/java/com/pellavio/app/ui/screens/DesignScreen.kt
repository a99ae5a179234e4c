package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.data.local.AppTheme
import com.pellavio.app.data.local.ThemeMode

/**
 * Holds no settings itself. Every value arrives as a parameter and every change leaves through a
 * callback, so the caller must feed the new value back before the screen shows it. Only which
 * dialog is open is kept here, and it survives recomposition but not leaving the composition.
 */
@Composable
fun DesignScreen(
    appTheme: AppTheme,
    onAppThemeChange: (AppTheme) -> Unit,
    bubbleColor: Color,
    partnerBubbleColor: Color,
    bubbleColor2: Color,
    partnerBubbleColor2: Color,
    chatBackgroundUri: String?,
    onChatBackgroundUriChange: (String?) -> Unit,
    onPickCustomChatBackground: () -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    primaryColor: Color,
    onPrimaryColorChange: (Color) -> Unit,
    accentColor: Color,
    onAccentColorChange: (Color) -> Unit,
    isGlossy: Boolean,
    onBubbleColorChange: (Color) -> Unit,
    onBubbleColor2Change: (Color) -> Unit,
    onPartnerBubbleColorChange: (Color) -> Unit,
    onPartnerBubbleColor2Change: (Color) -> Unit,
    barColor: Color,
    onBarColorChange: (Color?) -> Unit,
    onBarColorReset: () -> Unit,
    backgroundColor: Color,
    onBackgroundColorChange: (Color?) -> Unit,
    onBackgroundColorReset: () -> Unit,
    focusBorderColor: Color,
    focusBorderColor2: Color,
    onFocusBorderColorChange: (Color) -> Unit,
    onFocusBorderColor2Change: (Color) -> Unit,
    fontSizeMultiplier: Float,
    onFontSizeChange: (Float) -> Unit,
    avatarSizeMultiplier: Float,
    onAvatarSizeChange: (Float) -> Unit,
    onResetToWhatsAppColors: () -> Unit,
    onApplyPresetDark: () -> Unit,
    onApplyPresetBlue: () -> Unit,
    contentPadding: PaddingValues
) {
    // One flag per dialog. A row's click sets its flag to true, and the matching dialog below is
    // shown while the flag stays true.
    var showThemeModeDialog by remember { mutableStateOf(false) }
    // The state object is kept next to the delegated var because the handler classes take the
    // MutableState itself and clear it through value. The delegated var alone could not be passed
    // to them.
    val showPrimaryColorPickerState = remember { mutableStateOf(false) }
    var showPrimaryColorPicker by showPrimaryColorPickerState
    val showAccentColorPickerState = remember { mutableStateOf(false) }
    var showAccentColorPicker by showAccentColorPickerState
    val showBubbleColorPickerState = remember { mutableStateOf(false) }
    var showBubbleColorPicker by showBubbleColorPickerState
    val showBubbleColor2PickerState = remember { mutableStateOf(false) }
    var showBubbleColor2Picker by showBubbleColor2PickerState
    val showPartnerBubbleColorPickerState = remember { mutableStateOf(false) }
    var showPartnerBubbleColorPicker by showPartnerBubbleColorPickerState
    val showPartnerBubbleColor2PickerState = remember { mutableStateOf(false) }
    var showPartnerBubbleColor2Picker by showPartnerBubbleColor2PickerState
    val showBarColorPickerState = remember { mutableStateOf(false) }
    var showBarColorPicker by showBarColorPickerState
    val showBackgroundColorPickerState = remember { mutableStateOf(false) }
    var showBackgroundColorPicker by showBackgroundColorPickerState
    // The two border pickers close from inline lambdas, so they need only the delegated var.
    var showFocusBorderColorPicker by remember { mutableStateOf(false) }
    var showFocusBorderColor2Picker by remember { mutableStateOf(false) }
    // Padding is applied before verticalScroll, so the content padding stays fixed outside the
    // scrolling area. The background is applied inside the scroll and moves with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingsSection(title = "Themen") {
            // Gets both the own and the partner colour pairs. A selected theme is forwarded
            // unchanged to onAppThemeChange.
            ThemeThumbnaillGrid(
                selectedTheme = appTheme,
                bubbleColor = bubbleColor,
                partnerColor = partnerBubbleColor,
                bubbleColor2 = bubbleColor2,
                partnerColor2 = partnerBubbleColor2,
                onThemeSelected = onAppThemeChange
            )
        }
        // A null chatBackgroundUri is passed through as is. Picking a custom image goes through
        // its own callback, separate from onChatBackgroundUriChange.
        SettingsSection(
            title = "Hintergrundbild",
            content = {
            ChatBackgroundPicker(
                selectedPath = chatBackgroundUri,
                onBackgroundSelected = onChatBackgroundUriChange,
                onPickCustomImage = onPickCustomChatBackground
            )
        })
        // Colour rows only open dialogs, and the value changes in the dialogs further down. The
        // reset buttons call their callbacks directly, with no dialog. Only the own bubble rows
        // pass isGlossy. Both sliders bound their multiplier to 0.5f..2.0f, from half to double.
        SettingsSection(title = stringResource(R.string.design_section), content = {
            ThemeModeSelector(
                themeMode = themeMode,
                onClick = { showThemeModeDialog = true }
            )
            ColorPickerRow(
                label = "Hauptfarbe (Primary)",
                color = primaryColor,
                onClick = { showPrimaryColorPicker = true }
            )
            ColorPickerRow(
                label = "Akzentfarbe (Secondary)",
                color = accentColor,
                onClick = { showAccentColorPicker = true }
            )
            ColorPickerRow(
                label = "Bubble Farbe 1 (Eigen)",
                color = bubbleColor,
                glossy = isGlossy,
                onClick = { showBubbleColorPicker = true }
            )
            ColorPickerRow(
                label = "Bubble Farbe 2 (Eigen)",
                color = bubbleColor2,
                glossy = isGlossy,
                onClick = { showBubbleColor2Picker = true }
            )
            ColorPickerRow(
                label = "Bubble Farbe 1 (Partner)",
                color = partnerBubbleColor,
                onClick = { showPartnerBubbleColorPicker = true }
            )
            ColorPickerRow(
                label = "Bubble Farbe 2 (Partner)",
                color = partnerBubbleColor2,
                onClick = { showPartnerBubbleColor2Picker = true }
            )
            ColorPickerRow(
                label = "Bottom Bar Farbe",
                color = barColor,
                onClick = { showBarColorPicker = true }
            )
            FlatButton(
                onClick = onBarColorReset,
                label = "Bottom Bar zurücksetzen",
                icon = Icons.Default.Refresh,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
            ColorPickerRow(
                label = "Hintergrundfarbe",
                color = backgroundColor,
                onClick = { showBackgroundColorPicker = true }
            )
            FlatButton(
                onClick = onBackgroundColorReset,
                label = "Hintergrundfarbe zurücksetzen",
                icon = Icons.Default.Refresh,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
            ColorPickerRow(
                label = "Rand Farbe 1",
                color = focusBorderColor,
                onClick = { showFocusBorderColorPicker = true }
            )
            ColorPickerRow(
                label = "Rand Farbe 2",
                color = focusBorderColor2,
                onClick = { showFocusBorderColor2Picker = true }
            )
            SliderPreference(
                label = "Schriftgröße",
                value = fontSizeMultiplier,
                onValueChange = onFontSizeChange,
                valueRange = 0.5f..2.0f
            )
            SliderPreference(
                label = "Avatar Größe",
                value = avatarSizeMultiplier,
                onValueChange = onAvatarSizeChange,
                valueRange = 0.5f..2.0f
            )
            FlatButton(
                onClick = onResetToWhatsAppColors,
                label = stringResource(R.string.reset_colors),
                icon = Icons.Default.Palette,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
            FlatButton(
                onClick = onApplyPresetDark,
                label = "Dunkles Preset",
                icon = Icons.Default.Palette,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
            FlatButton(
                onClick = onApplyPresetBlue,
                label = "Blaues Preset",
                icon = Icons.Default.Palette,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        })
        // Leaves 32 dp below the last preset button when scrolled to the end.
        Spacer(Modifier.height(32.dp))
    }

    // Dialogs opened from the rows above; each one closes after a selection.
    if (showThemeModeDialog) {
        // Picking a mode reports it first and then closes. Dismissing closes without calling
        // onThemeModeChange.
        ThemeModeDialog(
            themeMode = themeMode,
            onDismiss = { showThemeModeDialog = false },
            onThemeModeChange = {
                onThemeModeChange(it)
                showThemeModeDialog = false
            }
        )
    }
    if (showPrimaryColorPicker) {
        // Each dialog starts from the current parameter value, so reopening shows the last colour
        // the caller fed back. A new handler instance is created on every recomposition while the
        // dialog is shown.
        ColorPickerDialog(
            initialColor = primaryColor,
            onColorSelected = PrimaryColorPickedHandler(onPrimaryColorChange, showPrimaryColorPickerState),
            onDismiss = { showPrimaryColorPicker = false }
        )
    }
    if (showAccentColorPicker) {
        ColorPickerDialog(
            initialColor = accentColor,
            onColorSelected = AccentColorPickedHandler(onAccentColorChange, showAccentColorPickerState),
            onDismiss = { showAccentColorPicker = false }
        )
    }
    if (showBubbleColorPicker) {
        ColorPickerDialog(
            initialColor = bubbleColor,
            onColorSelected = BubbleColorPickedHandler(onBubbleColorChange, showBubbleColorPickerState),
            onDismiss = { showBubbleColorPicker = false }
        )
    }
    if (showPartnerBubbleColorPicker) {
        ColorPickerDialog(
            initialColor = partnerBubbleColor,
            onColorSelected = PartnerBubbleColorPickedHandler(onPartnerBubbleColorChange, showPartnerBubbleColorPickerState),
            onDismiss = { showPartnerBubbleColorPicker = false }
        )
    }
    if (showBarColorPicker) {
        // onBarColorChange accepts null, yet it fits the handler's (Color) -> Unit parameter
        // because function parameter types are contravariant. A pick always passes a non-null
        // colour.
        ColorPickerDialog(
            initialColor = barColor,
            onColorSelected = BarColorPickedHandler(onBarColorChange, showBarColorPickerState),
            onDismiss = { showBarColorPicker = false }
        )
    }
    if (showBackgroundColorPicker) {
        // The nullable background callback fits a (Color) -> Unit parameter in the same way, and
        // picks never send null.
        ColorPickerDialog(
            initialColor = backgroundColor,
            onColorSelected = BackgroundColorPickedHandler(onBackgroundColorChange, showBackgroundColorPickerState),
            onDismiss = { showBackgroundColorPicker = false }
        )
    }
    if (showBubbleColor2Picker) {
        ColorPickerDialog(
            initialColor = bubbleColor2,
            onColorSelected = BubbleColor2PickedHandler(onBubbleColor2Change, showBubbleColor2PickerState),
            onDismiss = { showBubbleColor2Picker = false }
        )
    }
    if (showPartnerBubbleColor2Picker) {
        ColorPickerDialog(
            initialColor = partnerBubbleColor2,
            onColorSelected = PartnerBubbleColor2PickedHandler(onPartnerBubbleColor2Change, showPartnerBubbleColor2PickerState),
            onDismiss = { showPartnerBubbleColor2Picker = false }
        )
    }
    if (showFocusBorderColorPicker) {
        // Handled inline instead of with a handler class, in the same order: report the colour,
        // then close.
        ColorPickerDialog(
            initialColor = focusBorderColor,
            onColorSelected = {
                onFocusBorderColorChange(it)
                showFocusBorderColorPicker = false
            },
            onDismiss = { showFocusBorderColorPicker = false }
        )
    }
    if (showFocusBorderColor2Picker) {
        ColorPickerDialog(
            initialColor = focusBorderColor2,
            onColorSelected = {
                onFocusBorderColor2Change(it)
                showFocusBorderColor2Picker = false
            },
            onDismiss = { showFocusBorderColor2Picker = false }
        )
    }
}
