/*
 * Builds the text tool's option panel as a column holding a multi-line text field, a row of colour
 * swatches and a row of font tiles, each bound to a state holder owned by the caller. No state is
 * kept here. Typing, tapping a swatch or tapping a tile writes straight into spTextInput,
 * spTextColor or spTextFontIndex, and the caller sees the change through those states on its next
 * recomposition.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

/** Text tool options: the text input, the colour swatches and the font choices. */
internal class SparkAddEditorScreenColumn(
    private val spTextInput: MutableState<TextFieldValue>,
    private val tColors: List<Color>,
    private val spTextColor: MutableState<Color>,
    private val spTextFontIndex: MutableIntState,
) {

    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The field shows at most three lines and scrolls past that. Each edit stores the
            // whole TextFieldValue, so the cursor and selection survive recomposition along with
            // the text.
            OutlinedTextField(
                value = spTextInput.value,
                onValueChange = remember { { newValue: TextFieldValue -> spTextInput.value = newValue } },
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                maxLines = 3,
                label = {
                    Text(
                        stringResource(R.string.status_creation_hint_text),
                    )
                },
            )
            Text(
                stringResource(R.string.status_creation_color_label),
                style = MaterialTheme.typography.labelMedium,
            )
            // On light themes, where surface luminance is above 0.5 (a white surface gives 1.0),
            // every swatch also gets a 1dp gray outline so pale colours stay visible against the
            // background.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A null key makes each swatch keyed by its position. A swatch gets the white 3dp
                // ring only when it equals spTextColor, so a colour missing from tColors rings
                // none and duplicate colours ring together.
                items(tColors, null) { c ->
                    Box(modifier = Modifier.size(32.dp)
                        .background(c, CircleShape)
                        .then(
                            if (spTextColor.value == c
                            ) Modifier.border(3.dp, Color.White, CircleShape)
                            else Modifier
                        )
                        .then(
                            if (MaterialTheme.colorScheme.surface.luminance(
                                ) > 0.5f
                            ) Modifier.border(1.dp, Color.Gray, CircleShape)
                            else Modifier
                        )
                        .clickable {
                            spTextColor.value = c
                        },)
                }
            }
            Text(
                stringResource(R.string.status_creation_font_label),
                style = MaterialTheme.typography.labelMedium,
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tiles are indexed from 0 until FONT_NAMES.size, and the same index reads
                // FONT_SAMPLES and is stored as the chosen font, so FONT_SAMPLES needs at least as
                // many entries.
                items(FONT_NAMES.size) { i ->
                    val isSelected = spTextFontIndex.intValue == i
                    // clickable comes before padding, so the whole 96 by 60 tile takes taps while
                    // only the label is inset by 8dp.
                    Box(modifier = Modifier.width(96.dp)
                        .height(60.dp)
                        .background(
                            if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                            RoundedCornerShape(10.dp),
                        )
                        .clickable {
                            spTextFontIndex.intValue = i
                        }
                        .padding(8.dp),
                        contentAlignment = Alignment.Center,) {
                        // Selected tiles pair primary with onPrimary and the others pair
                        // surfaceVariant with onSurfaceVariant, so each label sits on its matching
                        // contrast colour.
                        Text(text = FONT_SAMPLES[i], style = TextStyle(color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = fontFamilyForIndex(i),), textAlign = TextAlign.Center,)
                    }
                }
            }
        }
    }
}
