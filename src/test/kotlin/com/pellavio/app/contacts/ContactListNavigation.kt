package com.pellavio.app.contacts

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp

/** Opens the contact list's add button and taps its entry [entry] ("Kontakt hinzufügen", ...). */
internal fun SignedInApp.openAddEntry(entry: String) {
    awaitContactList()
    // The add button is the one unlabelled button at the bottom end of the list.
    val fab = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null }
        .maxBy { it.boundsInRoot.bottom + it.boundsInRoot.right }
    compose.onNode(SemanticsMatcher("the add button") { it.id == fab.id }).performClick()
    compose.onNodeWithContentDescription(entry).performClick()
}
