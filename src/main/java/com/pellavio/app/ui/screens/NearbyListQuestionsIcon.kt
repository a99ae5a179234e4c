package com.pellavio.app.ui.screens

import androidx.compose.material3.BadgedBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun NearbyListQuestionsIcon(openQuestionsCount: State<Int>) {
    // The State itself is passed, not its value, so the count is read only inside the badge slot.
    BadgedBox(
        badge = {
            NearbyListBadgeSlot(openQuestionsCount)
        },
        content = ComposableSingletonsNearbyListScreenKt.lambda15
    )
}
