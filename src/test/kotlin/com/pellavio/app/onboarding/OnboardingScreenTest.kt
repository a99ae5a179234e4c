/*
 * Renders the onboarding screen on its own with a counter as its completion callback. It walks
 * from the welcome page to the feature page, where the finish button stays disabled and a click on
 * it completes nothing. Once the privacy acceptance is clicked, the button is enabled and one
 * click completes onboarding exactly once.
 */
package com.pellavio.app.onboarding

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.pellavio.app.R
import com.pellavio.app.ui.screens.OnboardingScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnboardingScreenTest {
    /**
     * A plain compose rule with no activity of the app; strings come from the application context.
     */
    @get:Rule val compose = createComposeRule()

    @Test
    fun finishButtonWaitsForPrivacyAcceptance() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Counts completion callbacks, so both "never called" and "called once" can be asserted.
        var completed = 0
        compose.setContent { OnboardingScreen(onComplete = { completed++ }) }

        // Welcome page first; its forward button leads to the feature page.
        compose.onNodeWithText(context.getString(R.string.onboarding_page1_title)).assertIsDisplayed()
        // The forward button is found by its content description, which is the feature page's
        // title.
        compose.onNodeWithContentDescription(context.getString(R.string.onboarding_page2_title)).performClick()

        // The feature page is longer than the test screen, so the scroll hint shows.
        compose.onNodeWithText(context.getString(R.string.onboarding_scroll_hint)).assertIsDisplayed()
        val finish = compose.onNodeWithText(context.getString(R.string.onboarding_understood))
        // Clicking the disabled button must not reach onComplete, so the count stays 0.
        finish.assertIsNotEnabled().performClick()
        assertEquals(0, completed)

        // The acceptance sits below the fold on the feature page, so it is scrolled into view
        // first.
        compose.onNodeWithText(context.getString(R.string.onboarding_accept_privacy)).performScrollTo().performClick()
        finish.assertIsEnabled().performClick()
        assertEquals(1, completed)
    }
}
