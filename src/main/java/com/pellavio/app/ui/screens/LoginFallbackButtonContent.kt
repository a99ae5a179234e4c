/*
 * Renders the inside of a login fallback button. While the shared loading state is true it shows a
 * small 16 dp spinner; otherwise it shows a text label.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class LoginFallbackButtonContent(private val fallbackLoading: State<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
                                    // Reading the State's value here makes the content recompose
                                    // whenever loading toggles. The rowScope parameter is not
                                    // used.
                                    if (fallbackLoading.value) {
                                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                                    } else Text("Andere Optionen")
    }
}
