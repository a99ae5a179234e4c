package com.pellavio.app.stickers

import androidx.compose.ui.geometry.Offset
import com.pellavio.app.ui.screens.OverlayInfo
import com.pellavio.app.ui.screens.handlePositions
import com.pellavio.app.ui.screens.isInsideOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The frame by which the sticker editor hits, moves and grabs a turned overlay. */
class OverlayFrameTest {
    @Test
    fun turnedOverlayIsHitAndGrabbedAlongItsTurnedFrame() {
        // A 100×20 frame turned by 90° stands upright around (200, 200).
        val info = OverlayInfo("t", 200f, 200f, 50f, 10f, 90f, 1f)
        assertTrue(isInsideOverlay(Offset(200f, 245f), info))
        assertFalse(isInsideOverlay(Offset(245f, 200f), info))
        // The rotate handle (index 3, upper right before turning) is now at the lower right.
        val rotate = handlePositions(info)[3]
        assertEquals(210f, rotate.x, 0.01f)
        assertEquals(250f, rotate.y, 0.01f)
    }
}
