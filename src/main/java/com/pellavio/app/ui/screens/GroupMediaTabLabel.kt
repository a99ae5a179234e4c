package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A media tab's label with the number of its entries, e.g. "Fotos & Videos (3)". */
@Composable
internal fun GroupMediaTabLabel(tab: String, count: Int) {
    Text(if (count > 0) "$tab ($count)" else tab, maxLines = 1)
}
