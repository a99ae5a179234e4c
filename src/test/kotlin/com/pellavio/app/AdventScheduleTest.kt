package com.pellavio.app

import com.pellavio.app.testing.SignedInApp
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdventScheduleTest {
    @get:Rule
    val app = SignedInApp()

    @Test
    fun fourthAdventIsLastSundayOnOrBeforeChristmasEve() {
        // 24 Dec 2026 is a Thursday; in 2028 it is itself a Sunday
        assertEquals(LocalDate.of(2026, 11, 29), AdventSchedule.adventSundays(2026)[0])
        assertEquals(4, AdventSchedule.slotForDate(LocalDate.of(2026, 12, 20)))
        assertEquals(4, AdventSchedule.slotForDate(LocalDate.of(2028, 12, 24)))
        assertNull(AdventSchedule.slotForDate(LocalDate.of(2026, 12, 16)))
        assertNull(AdventSchedule.slotForDate(LocalDate.of(2026, 11, 22)))
    }

    @Test
    fun theAdventVideoIsLoadedFromTheHomeServer() {
        app.waitUntil("the stored home server") { app.viewModel.userPrefs.value.homeServerUrl.isNotEmpty() }
        app.compose.runOnUiThread { app.viewModel.checkAdventVideo(LocalDate.of(2026, 12, 20)) }
        // The overlay plays the fourth Sunday's video from the home server.
        assertEquals(app.server.url("/uploads/advent/advent_4.mp4").toString(), app.viewModel.activeAdventVideo.value)
    }
}
