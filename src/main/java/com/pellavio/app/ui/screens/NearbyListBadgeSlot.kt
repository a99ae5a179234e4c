/*
 * Fills a badge slot with a Badge showing the open-questions count, and draws nothing when the
 * count is zero or negative.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun BoxScope.NearbyListBadgeSlot(openQuestionsCount: State<Int>) {
    if (openQuestionsCount.value > 0) {
        Badge {
            NearbyOpenQuestionsBadgeText(openQuestionsCount).run { invoke() }
        }
    }
}
