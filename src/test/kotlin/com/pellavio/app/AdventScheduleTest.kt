package com.pellavio.app

import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import java.io.File
import java.time.LocalDate
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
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
    fun theAdventVideoIsPlayedFromTheHomeServerAndClosed() {
        // The stand-in server's clip, so that the player keeps the overlay open.
        val clip = File("../stubs/server/src/main/resources/advent.mp4").readBytes()
        app.answer("/uploads/advent/advent_4.mp4") { MockResponse().setBody(Buffer().write(clip)) }
        app.awaitContactList()
        // Not yet seen, also when the test runs on that very Sunday.
        app.context.getSharedPreferences("lethe_app_prefs", Context.MODE_PRIVATE).edit().remove("advent_seen_2026_4").commit()
        app.compose.runOnUiThread { app.viewModel.checkAdventVideo(LocalDate.of(2026, 12, 20)) }
        app.compose.waitForIdle()
        // The overlay plays the fourth Sunday's video from the home server.
        app.waitUntil("the video's request") { app.sent("GET /uploads/advent/advent_4.mp4").isNotEmpty() }
        app.compose.onNodeWithContentDescription("Schließen").performClick()
        app.waitUntil("the closed overlay") { app.viewModel.activeAdventVideo.value == null }
    }
}
