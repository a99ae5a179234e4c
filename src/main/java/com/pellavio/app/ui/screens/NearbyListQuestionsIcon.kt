/*
 * Draws the questions icon in a BadgedBox. Its badge slot gets the State itself, so the count is
 * read only inside NearbyListBadgeSlot.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun NearbyListQuestionsIcon(openQuestionsCount: State<Int>) {
    BadgedBox(
        badge = {
            NearbyListBadgeSlot(openQuestionsCount)
        },
        content = { Icon(Icons.Default.QuestionAnswer, contentDescription = null) }
    )
}
