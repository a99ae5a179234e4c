package com.pellavio.app.backup

import androidx.compose.ui.test.onAllNodesWithText
import com.pellavio.app.testing.SignedInApp

/**
 * Waits for a short-lived [text] such as a snackbar's: the compose clock moves one frame at a time,
 * so the text is seen before its timeout takes it away again.
 */
internal fun SignedInApp.awaitShown(text: String) {
    compose.mainClock.autoAdvance = false
    try {
        waitUntil(text) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
    } finally {
        compose.mainClock.autoAdvance = true
    }
}
