/*
 * Draws one row of the contact import list. Calling the object takes the contact at the given
 * index and hands it to PhoneBookContactCard, together with the shared lookup map, the known
 * number and user-id sets, the lookup-done flag and the current invite URL.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pellavio.app.data.network.PhoneLookupMatch
import com.pellavio.app.ui.MainViewModel

internal class ContactImportItemContent(
    private val items: List<PhoneBookContact>,
    private val letheMap: Map<String, LetheLookupResult?>,
    private val existingFakeNumbers: Set<String>,
    private val existingContactUserIds: Set<String>,
    private val lookupDone: Boolean,
    private val viewModel: MainViewModel,
    private val inviteUrl: State<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        // Reading inviteUrl.value here makes this row recompose whenever the URL state changes.
        PhoneBookContactCard(
            contact = contact,
            letheMap = letheMap,
            existingFakeNumbers = existingFakeNumbers,
            existingContactUserIds = existingContactUserIds,
            lookupDone = lookupDone,
            inviteUrl = inviteUrl.value,
            onAdd = remember(contact, viewModel) {
                { match: PhoneLookupMatch ->
                    val displayName = contact.alias?.takeIf { it.isNotBlank() } ?: contact.firstName
                    viewModel.addContact(match.fakeNumber, displayName)
                }
            },
        )
    }
}
