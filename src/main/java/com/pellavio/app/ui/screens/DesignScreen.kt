/*
 * Builds the design settings screen: a scrolling column of sections for theme cards, the chat
 * background picture, and colour, size and preset settings, followed by the dialogs those rows
 * open. DesignScreen stores no setting itself; each current value arrives as a parameter and each
 * change leaves through a callback, so new values only show once the caller recomposes it with
 * them. Its own state is one visibility flag per dialog: a row sets its flag to true, and a pick
 * or a dismiss in the dialog sets it back to false. All colour dialogs share ColorPickerDialog and
 * one fixed palette, while the theme cards draw small sample chats from the bubble colours.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.local.AppTheme
import com.pellavio.app.data.local.ThemeMode
import kotlin.math.roundToInt

/**
 * The reset and preset buttons only invoke their callbacks; any colours they change come back to
 * this screen as parameters. onBarColorChange and onBackgroundColorChange accept null, but the
 * pickers here only pass them picked, non-null colours.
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
    // Each flag exists twice over: as a MutableState object and as a var delegated to it. The
    // lambdas below write the var, while the object goes to the PickedHandler classes and swatch
    // composables, so both sides read and clear the very same flag. remember keeps the flags
    // across recompositions, not across recreation of the activity.
    val showThemeModeDialogState = remember { mutableStateOf(false) }
    var showThemeModeDialog by showThemeModeDialogState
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
    // The two focus border flags are plain delegated vars, because their state object is never
    // handed to another composable; their dialogs clear them through inline lambdas instead.
    var showFocusBorderColorPicker by remember { mutableStateOf(false) }
    var showFocusBorderColor2Picker by remember { mutableStateOf(false) }
    // padding comes before verticalScroll, so the content padding stays outside the scrolling
    // area. background comes after it and so paints the whole scrolled content, not the padded
    // margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The theme cards are previewed with the current own and partner colours, so a colour
        // changed further down also shows up in these cards.
        SettingsSection(title = "Themen") {
            ThemeThumbnaillGrid(
                selectedTheme = appTheme,
                bubbleColor = bubbleColor,
                partnerColor = partnerBubbleColor,
                bubbleColor2 = bubbleColor2,
                partnerColor2 = partnerBubbleColor2,
                onThemeSelected = onAppThemeChange
            )
        }
        // A null URI means no picture. The picker reports null for the "none" choice and leaves
        // choosing a new image to onPickCustomChatBackground.
        SettingsSection(
            title = "Hintergrundbild",
            content = {
            ChatBackgroundPicker(
                selectedPath = chatBackgroundUri,
                onBackgroundSelected = onChatBackgroundUriChange,
                onPickCustomImage = onPickCustomChatBackground
            )
        })
        // Rows here only raise their visibility flags; the values themselves change in the dialogs
        // after the column. The first own bubble row gets a custom swatch that is passed both
        // bubble states. Both own bubble rows pass glossy, but that flag only affects the default
        // swatch. Rows without a swatch show the default square of their colour. Both sliders
        // cover 0.5 to 2.0, shown as 50 % to 200 %.
        SettingsSection(title = stringResource(R.string.design_section), content = {
            ThemeModeSelector(
                themeMode = themeMode,
                onClick = { showThemeModeDialog = true },
                trailing = { ThemeModeIconButton(showThemeModeDialogState) }
            )
            ColorPickerRow(
                label = "Hauptfarbe (Primary)",
                color = primaryColor,
                onClick = { showPrimaryColorPicker = true },
                swatch = { PrimaryColorSwatch(primaryColor, showPrimaryColorPickerState) }
            )
            ColorPickerRow(
                label = "Akzentfarbe (Secondary)",
                color = accentColor,
                onClick = { showAccentColorPicker = true },
                swatch = { AccentColorSwatch(accentColor, showAccentColorPickerState) }
            )
            ColorPickerRow(
                label = "Bubble Farbe 1 (Eigen)",
                color = bubbleColor,
                glossy = isGlossy,
                onClick = { showBubbleColorPicker = true },
                swatch = { BubbleColorRow(bubbleColor, bubbleColor2, isGlossy, showBubbleColorPickerState, showBubbleColor2PickerState) }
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
                onClick = { showBarColorPicker = true },
                swatch = { BarColorButtonContent(barColor, showBarColorPickerState) }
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
                onClick = { showBackgroundColorPicker = true },
                swatch = { BackgroundColorButtonContent(backgroundColor, showBackgroundColorPickerState) }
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
        // Keeps 32 dp of empty space after the last preset button, inside the scrolling area.
        Spacer(Modifier.height(32.dp))
    }

    // Dialogs opened from the rows above; each one closes after a selection.
    if (showThemeModeDialog) {
        // Picking a mode forwards it and clears the flag in one step. Dismissing only clears the
        // flag, so the mode stays as it was.
        ThemeModeDialog(
            themeMode = themeMode,
            onDismiss = { showThemeModeDialog = false },
            onThemeModeChange = {
                onThemeModeChange(it)
                showThemeModeDialog = false
            }
        )
    }
    // The dialog starts from the current primaryColor. The handler forwards a pick and then clears
    // the shared flag; a tap outside or on the dismiss button only clears it.
    if (showPrimaryColorPicker) {
        ColorPickerDialog(
            initialColor = primaryColor,
            onColorSelected = PrimaryColorPickedHandler(onPrimaryColorChange, showPrimaryColorPickerState),
            onDismiss = { showPrimaryColorPicker = false }
        )
    }
    // Same pattern as the primary colour: the handler holds the same state object as
    // showAccentColorPicker, so clearing it there closes this dialog.
    if (showAccentColorPicker) {
        ColorPickerDialog(
            initialColor = accentColor,
            onColorSelected = AccentColorPickedHandler(onAccentColorChange, showAccentColorPickerState),
            onDismiss = { showAccentColorPicker = false }
        )
    }
    // First own bubble colour. The second colour has its own flag and dialog further down, so the
    // two pickers open and close independently.
    if (showBubbleColorPicker) {
        ColorPickerDialog(
            initialColor = bubbleColor,
            onColorSelected = BubbleColorPickedHandler(onBubbleColorChange, showBubbleColorPickerState),
            onDismiss = { showBubbleColorPicker = false }
        )
    }
    // Partner bubble colour 1. It is opened from its row's default swatch row, since that row
    // passes no swatch of its own.
    if (showPartnerBubbleColorPicker) {
        ColorPickerDialog(
            initialColor = partnerBubbleColor,
            onColorSelected = PartnerBubbleColorPickedHandler(onPartnerBubbleColorChange, showPartnerBubbleColorPickerState),
            onDismiss = { showPartnerBubbleColorPicker = false }
        )
    }
    // onBarColorChange takes Color?, yet still fits the handler's (Color) -> Unit parameter
    // because function parameters are contravariant. A pick always sends a concrete colour; the
    // separate reset button goes through onBarColorReset instead.
    if (showBarColorPicker) {
        ColorPickerDialog(
            initialColor = barColor,
            onColorSelected = BarColorPickedHandler(onBarColorChange, showBarColorPickerState),
            onDismiss = { showBarColorPicker = false }
        )
    }
    // Same as the bar colour: the nullable callback receives only picked colours here, and
    // resetting goes through onBackgroundColorReset.
    if (showBackgroundColorPicker) {
        ColorPickerDialog(
            initialColor = backgroundColor,
            onColorSelected = BackgroundColorPickedHandler(onBackgroundColorChange, showBackgroundColorPickerState),
            onDismiss = { showBackgroundColorPicker = false }
        )
    }
    // Second own bubble colour, which the glossy theme uses as the end of the bubble gradient in
    // its preview.
    if (showBubbleColor2Picker) {
        ColorPickerDialog(
            initialColor = bubbleColor2,
            onColorSelected = BubbleColor2PickedHandler(onBubbleColor2Change, showBubbleColor2PickerState),
            onDismiss = { showBubbleColor2Picker = false }
        )
    }
    // Second partner bubble colour, closed through its own handler and its own flag.
    if (showPartnerBubbleColor2Picker) {
        ColorPickerDialog(
            initialColor = partnerBubbleColor2,
            onColorSelected = PartnerBubbleColor2PickedHandler(onPartnerBubbleColor2Change, showPartnerBubbleColor2PickerState),
            onDismiss = { showPartnerBubbleColor2Picker = false }
        )
    }
    // An inline lambda does what the handler classes do: it reports the colour first, then clears
    // the flag.
    if (showFocusBorderColorPicker) {
        ColorPickerDialog(
            initialColor = focusBorderColor,
            onColorSelected = {
                onFocusBorderColorChange(it)
                showFocusBorderColorPicker = false
            },
            onDismiss = { showFocusBorderColorPicker = false }
        )
    }
    // Same inline pattern for the second border colour. Each dialog clears only its own flag.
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

/** Colours offered by the colour picker dialog, from light to dark within each hue. */
private val DESIGN_COLOR_PALETTE = listOf(
    Color(0xFFFFFFFF), Color(0xFFF5F5F5), Color(0xFF9E9E9E), Color(0xFF121212),
    Color(0xFFDCF8C6), Color(0xFF25D366), Color(0xFF128C7E), Color(0xFF075E54),
    Color(0xFFBBDEFB), Color(0xFF2196F3), Color(0xFF1565C0), Color(0xFF0D47A1),
    Color(0xFFE1BEE7), Color(0xFF9C27B0), Color(0xFFE91E63), Color(0xFFFF9800),
)

/** The two theme cards of the "Themen" section, previewed in the user's bubble colours. */
@Composable
private fun ColumnScope.ThemeThumbnaillGrid(
    selectedTheme: AppTheme,
    bubbleColor: Color,
    partnerColor: Color,
    bubbleColor2: Color,
    partnerColor2: Color,
    onThemeSelected: (AppTheme) -> Unit
) = ThemeSettingsColumnContent(selectedTheme, onThemeSelected, bubbleColor, partnerColor, bubbleColor2, partnerColor2)

/**
 * One selectable theme: the [preview] above its name. The selected card gets a border in the
 * primary colour and a check mark.
 */
@Composable
internal fun ThemeCard(
    label: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    preview: @Composable () -> Unit
) {
    // One shape is used for clip and border, so the outline and the ripple follow the same 12 dp
    // corners.
    val shape = RoundedCornerShape(12.dp)
    // clip comes first, so the ripple from clickable stays inside the rounded corners. padding
    // comes after clickable, so the 8 dp margin is tappable too. A selected card gets a 2 dp
    // border in the primary colour; the others get 1 dp in the outline colour at 40 % alpha.
    Column(
        modifier = modifier
            .clip(shape)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                shape
            )
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A fixed 96 dp preview area on the theme background. The preview composables fill it
        // through fillMaxSize in ThemePreviewChat.
        Box(
            Modifier
                .fillMaxWidth()
                .height(96.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.background)
        ) { preview() }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The check icon and its spacer appear only when selected, shifting the label right by
            // 16 + 4 = 20 dp.
            if (selected) {
                Icon(Icons.Default.CheckCircle, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(4.dp))
            }
            Text(label, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        }
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Flat bubbles: the partner's on the left, the own one on the right, each in one colour. */
@Composable
internal fun ThemeCardPreviewMaterial(bubbleColor: Color, partnerBubbleColor: Color) {
    // Solid brushes with glossy = false, so no sheen and no white border. The partner colour comes
    // first because ThemePreviewChat takes the partner brush first.
    ThemePreviewChat(SolidColor(partnerBubbleColor), SolidColor(bubbleColor), glossy = false)
}

/** Glossy bubbles: each runs from its first to its second colour, translucent with a sheen. */
@Composable
internal fun ThemeCardPreviewGlossy(
    bubbleColor: Color,
    bubbleColor2: Color,
    partnerBubbleColor: Color,
    partnerBubbleColor2: Color
) {
    // Both colours of each bubble get alpha 0.8 before the gradient is built. An opaque
    // 0xFF2196F3, for example, becomes roughly 0xCC2196F3 (0.8 × 255 = 204), so the preview
    // background shows through. With no offsets given, linearGradient runs diagonally across each
    // bubble.
    ThemePreviewChat(
        Brush.linearGradient(listOf(partnerBubbleColor.copy(alpha = 0.8f), partnerBubbleColor2.copy(alpha = 0.8f))),
        Brush.linearGradient(listOf(bubbleColor.copy(alpha = 0.8f), bubbleColor2.copy(alpha = 0.8f))),
        glossy = true
    )
}

/** A two-line chat sketch: partner bubble, own bubble, partner bubble. */
@Composable
private fun ThemePreviewChat(partner: Brush, own: Brush, glossy: Boolean) {
    // Three bubbles at 60 %, 70 % and 45 % of the width, spaced 6 dp apart. At 18 dp each they
    // need 3 × 18 + 2 × 6 = 66 dp of the 80 dp left in the 96 dp preview after 8 dp padding on
    // both sides.
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ThemePreviewBubble(partner, glossy, Alignment.Start, 0.6f)
        ThemePreviewBubble(own, glossy, Alignment.End, 0.7f)
        ThemePreviewBubble(partner, glossy, Alignment.Start, 0.45f)
    }
}

/**
 * The ColumnScope receiver is needed for align, which puts partner bubbles on the left and own
 * bubbles on the right. clip comes before background, so the fill takes the 8 dp rounded shape.
 * The glossy layer paints a white-to-transparent vertical gradient over the fill, then a 1 dp
 * half-transparent white border along the same shape.
 */
@Composable
private fun ColumnScope.ThemePreviewBubble(fill: Brush, glossy: Boolean, alignment: Alignment.Horizontal, widthFraction: Float) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier
            .align(alignment)
            .fillMaxWidth(widthFraction)
            .height(18.dp)
            .clip(shape)
            .background(fill)
            .then(
                if (glossy) Modifier
                    .background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.45f), Color.Transparent)))
                    .border(1.dp, Color.White.copy(alpha = 0.5f), shape)
                else Modifier
            )
    )
}

/**
 * The chat background for all chats: "none" or the own picture. The image tile shows the current
 * picture, or a plus while there is none; tapping it always picks a new picture.
 */
@Composable
private fun ChatBackgroundPicker(
    selectedPath: String?,
    onBackgroundSelected: (String?) -> Unit,
    onPickCustomImage: () -> Unit
) {
    // Two tiles, then a text column. weight(1f) gives the text whatever width is left after both
    // 56 dp tiles and the 12 dp gaps.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Choosing "none" reports null. This tile is marked exactly when no path is set, the other
        // one exactly when a path is set, so one of the two is always marked.
        ChatBackgroundTile(selected = selectedPath == null, onClick = { onBackgroundSelected(null) }) {
            Icon(Icons.Default.Block, contentDescription = "Kein Hintergrundbild", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The tap calls onPickCustomImage rather than onBackgroundSelected, so a new path only
        // shows here once the caller passes it back as selectedPath.
        ChatBackgroundTile(selected = selectedPath != null, onClick = onPickCustomImage) {
            if (selectedPath != null) {
                // The path string is handed straight to Coil as its model. Crop fills the 56 × 80
                // dp tile and cuts off whatever does not fit that aspect ratio.
                AsyncImage(model = selectedPath, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Bild wählen", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The title follows the same null check as the tiles; the second line is fixed text.
        Column(Modifier.weight(1f)) {
            Text(
                if (selectedPath == null) "Kein Hintergrundbild" else "Eigenes Bild",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                "Gilt für alle Chats ohne eigenen Hintergrund",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * A fixed 56 × 80 dp tile. clip comes before background and clickable, so the fill and the ripple
 * stay inside the 8 dp corners. A selected tile has a 2 dp primary border, the others 1 dp in the
 * outline colour.
 */
@Composable
private fun ChatBackgroundTile(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier
            .size(width = 56.dp, height = 80.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                shape
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { content() }
}

/** Label of a [ThemeMode] as the user sees it. */
private fun themeModeLabel(mode: ThemeMode): String = when (mode) {
    // The when over the enum must cover every ThemeMode, so adding a mode fails to compile until
    // it gets a label here and an icon in ThemeModeSelector.
    ThemeMode.SYSTEM -> "Wie System"
    ThemeMode.LIGHT -> "Hell"
    ThemeMode.DARK -> "Dunkel"
}

@Composable
internal fun ThemeModeIcon() {
    // Always shows the dark-mode icon, whatever mode is currently selected.
    Icon(Icons.Default.DarkMode, contentDescription = "Farbschema wählen")
}

/** Row showing the current light/dark mode; a tap on it or on [trailing] opens the mode dialog. */
@Composable
private fun ThemeModeSelector(themeMode: ThemeMode, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    // The leading icon follows the current mode, and the subtitle reuses themeModeLabel, so both
    // change together when themeMode changes.
    SettingsItem(
        icon = when (themeMode) {
            ThemeMode.SYSTEM -> Icons.Default.BrightnessAuto
            ThemeMode.LIGHT -> Icons.Default.LightMode
            ThemeMode.DARK -> Icons.Default.DarkMode
        },
        title = "Farbschema",
        subtitle = themeModeLabel(themeMode),
        onClick = onClick,
        trailing = trailing
    )
}

/**
 * A setting row with its [label] and the row's own [swatch], or else a swatch of [color]; [glossy]
 * adds the sheen of the glossy theme.
 */
@Composable
private fun ColorPickerRow(label: String, color: Color, glossy: Boolean = false, onClick: () -> Unit, swatch: (@Composable () -> Unit)? = null) {
    // The whole row is clickable, and the 16/10 dp padding lies inside the click area.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes the label take the free width, which pushes the swatch to the right
        // edge.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
        // A given swatch replaces the default one entirely, so color and glossy then have no
        // effect on this row. The default is a 40 dp rounded Surface filled with color and given a
        // 1 dp outline.
        if (swatch != null) swatch() else Surface(
            modifier = Modifier.size(40.dp),
            shape = RoundedCornerShape(8.dp),
            color = color,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            ColorOutlineBox(color)
            // The sheen goes from white at 45 % alpha to transparent, top to bottom, the same
            // overlay ThemePreviewBubble uses.
            if (glossy) {
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.45f), Color.Transparent))))
            }
        }
    }
}

/** A flat full-width button with an icon. */
@Composable
private fun FlatButton(onClick: () -> Unit, label: String, icon: ImageVector, modifier: Modifier = Modifier) {
    // fillMaxWidth is appended to the caller's modifier, so the caller's padding applies first and
    // the button fills the width left inside it.
    TextButton(onClick = onClick, modifier = modifier.fillMaxWidth()) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

/**
 * A multiplier setting: its [label] with the value in percent, and a slider over [valueRange] in
 * steps of 0.1. Every step is reported through [onValueChange].
 */
@Composable
private fun SliderPreference(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            // This label shows the raw value, not the coerced one. 1.25 shows as "125 %", and 2.5
            // shows as "250 %" while the thumb sits at the end of the slider.
            Text("${(value * 100).roundToInt()} %", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // steps counts the positions between the two ends. For 0.5..2.0 it is (1.5 ×
        // 10).roundToInt() − 1 = 14, giving 16 positions: 0.5, 0.6 … 2.0. Each reported value is
        // rounded to one decimal, so 1.2999 becomes 12.999, then 13, then 1.3, and float noise
        // never reaches the callback. A range narrower than 0.1 would make steps negative.
        Slider(
            value = value.coerceIn(valueRange),
            onValueChange = { onValueChange((it * 10).roundToInt() / 10f) },
            valueRange = valueRange,
            steps = ((valueRange.endInclusive - valueRange.start) * 10).roundToInt() - 1
        )
    }
}

/** Choice of light, dark or system mode; picking one reports it, the caller closes the dialog. */
@Composable
private fun ThemeModeDialog(themeMode: ThemeMode, onDismiss: () -> Unit, onThemeModeChange: (ThemeMode) -> Unit) {
    // There is no confirm button, because a pick is reported at once. The dismiss button and a tap
    // outside both only call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Farbschema") },
        text = {
            Column {
                // Rows follow the declaration order of ThemeMode.entries. Both the row and its
                // radio button report the mode, and only the entry equal to themeMode is checked.
                ThemeMode.entries.forEach { mode ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onThemeModeChange(mode) }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = mode == themeMode, onClick = { onThemeModeChange(mode) })
                        Spacer(Modifier.width(8.dp))
                        Text(themeModeLabel(mode))
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { BarColorPickerDialogButton(onDismiss) }
    )
}

/**
 * Picks one colour of the palette, [initialColor] marked. A tap reports the colour; closing is up
 * to the caller, the cancel button only dismisses.
 */
@Composable
private fun ColorPickerDialog(initialColor: Color, onColorSelected: (Color) -> Unit, onDismiss: () -> Unit) {
    // Only the palette content receives onColorSelected, and both dismiss paths go to onDismiss. A
    // pick therefore closes the dialog only if the callback clears the caller's flag, as the
    // handlers and inline lambdas in DesignScreen do.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Farbe wählen") },
        text = { BackgroundColorPickerDialogContent(initialColor, DESIGN_COLOR_PALETTE, onColorSelected) },
        confirmButton = {},
        dismissButton = { BarColorPickerDialogButton(onDismiss) }
    )
}
