/*
 * Shows the open-questions count as plain text in a Row slot, updating whenever the State changes.
 * A count of zero shows as 0.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class NearbyOpenQuestionsBadgeText(
    private val openQuestionsCount: State<Int>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(openQuestionsCount.value.toString())
    }
}
