package com.pellavio.app.backup

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.loadAnimationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The server's seasonal event "easter" dresses the contact list; five taps on its mascot open the Easter
 * greeting, whose card is rendered as an image and offered to other apps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SeasonalGreetingTest {
    @get:Rule
    val app = SignedInApp()

    private fun shown(text: String) = app.compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Moves the test clock (the decorations animate without end, so the UI never falls idle by itself). */
    private fun playUntil(what: String, over: () -> Boolean) = app.waitUntil(what) {
        app.compose.mainClock.advanceTimeBy(100)
        over()
    }

    @Test
    fun easterMascotOpensTheGreetingWhoseCardIsShared() {
        app.awaitContactList()
        app.answer("/api/users/me/animation", """{"animation":"easter"}""")
        app.compose.mainClock.autoAdvance = false
        app.viewModel.loadAnimationState()
        playUntil("the Easter event") { app.viewModel.contactListAnimation.value == "easter" }

        // The mascot's tap area: the clickable node in the top bar that has neither text nor a description.
        playUntil("the mascot") { mascot() != null }
        val tapArea = mascot()!!
        repeat(5) { app.compose.onNode(SemanticsMatcher("the mascot") { it.id == tapArea }).performClick() }
        playUntil("the greeting") { shown("Frohe Ostern, Anna!") }

        app.compose.onNodeWithText("Karte teilen").performClick()
        val activity = shadowOf(app.compose.activity)
        playUntil("the share sheet") { activity.peekNextStartedActivity() != null }
        val chooser = activity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/png", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        assertTrue(File(app.context.cacheDir, "greetings/easter_greeting.png").length() > 0)
    }

    private fun mascot(): Int? = app.compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().firstOrNull { n ->
        n.boundsInRoot.top < 120f && !n.config.contains(SemanticsProperties.Text) && !n.config.contains(SemanticsProperties.ContentDescription) &&
            n.children.none { c -> c.config.contains(SemanticsProperties.Text) || c.config.contains(SemanticsProperties.ContentDescription) }
    }?.id
}
