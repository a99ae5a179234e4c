package com.pellavio.app.settings

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesSerializer
import androidx.datastore.preferences.preferencesDataStoreFile
import com.pellavio.app.R
import com.pellavio.app.data.local.ProfileManager
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import okio.buffer
import okio.source
import kotlin.math.abs

/** Opens "App-Einstellungen" from the contact list's menu, as a user does, then its entry [entry]. */
internal fun SignedInApp.openAppSettings(entry: String? = null) {
    // The first start's hints (background connection, first steps) go first: a hint that comes
    // late would otherwise lie over the settings page and take its taps.
    awaitContactList()
    compose.onNodeWithContentDescription("Menü").performClick()
    compose.onNodeWithText(context.getString(R.string.app_settings_title)).performClick()
    if (entry != null) compose.onNode(hasText(entry) and hasClickAction()).performScrollTo().performClick()
}

/** The switch of the settings row titled [title]: beside the title (or inside its row), level with it. */
internal fun SignedInApp.switchOf(title: String): SemanticsNodeInteraction {
    val labels = compose.onAllNodes(hasText(title)).fetchSemanticsNodes()
    val switch = compose.onAllNodes(isToggleable() and (hasAnySibling(hasText(title)) or hasParent(hasText(title)))).fetchSemanticsNodes()
        .minBy { c -> labels.minOf { abs(it.boundsInRoot.center.y - c.boundsInRoot.center.y) } }
    return compose.onNode(SemanticsMatcher("the switch of $title") { it.id == switch.id })
}

/**
 * The settings as a restarted app finds them: the active profile's DataStore file, read from disk
 * (not from the running store's memory).
 */
internal fun SignedInApp.storedSettings(): Preferences {
    val slot = ProfileManager.getActiveProfile(context).ifEmpty { "default" }
    val file = context.preferencesDataStoreFile("securechat_prefs_$slot")
    // The store may be replacing the file at this moment; the callers look again.
    if (!file.exists()) return PreferencesSerializer.defaultValue
    return try {
        runBlocking { file.source().buffer().use { PreferencesSerializer.readFrom(it) } }
    } catch (_: java.io.FileNotFoundException) {
        PreferencesSerializer.defaultValue
    }
}
