/*
 * Draws the add-contact dialog's container: a surface with 24dp rounded corners, the theme's
 * surface color and 8dp tonal elevation. The surface holds an AddContactDialogSurfaceBody that
 * receives every constructor argument unchanged. The body gets the same MutableState holders, so
 * any change it makes to them is seen by whoever owns them.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.BotPublicResponse

/**
 * Callbacks such as onSearchBots, onLookupByPhone and onSendNearbyLike take a second function, so
 * their results come back through that argument rather than as a return value.
 */
internal class AddContactDialogSurfaceContent(
    private val isOnboardingPhoneStep: Boolean,
    private val isAdmin: Boolean,
    private val onSearchBots: (String, (List<BotPublicResponse>) -> Unit) -> Unit,
    private val onAddContact: (String, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val selectedTab: MutableState<Int>,
    private val errorMessage: MutableState<String?>,
    private val nearbyResult: MutableState<String?>,
    private val countryCode: MutableState<String>,
    private val localNumber: MutableState<String>,
    private val name: MutableState<String>,
    private val onLookupByPhone: (String, (String) -> Unit) -> Unit,
    private val onContactRequestSent: () -> Unit,
    private val directId: MutableState<String>,
    private val nearbyUsername: MutableState<String>,
    private val onSendNearbyLike: (String, (Boolean) -> Unit) -> Unit,
    private val botQuery: MutableState<String>,
    private val botSearchLoading: MutableState<Boolean>,
    private val botResults: MutableState<List<BotPublicResponse>>,
    private val featuredBotsLoading: MutableState<Boolean>,
    private val featuredBots: MutableState<List<BotPublicResponse>>,
    private val onAddBot: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Each time the content lambda runs, it builds a new body and invokes it at once. The
        // arguments are positional, so they must match the body constructor's order. Several of
        // them share a type, such as the MutableState<String> holders, so swapping two of those
        // would still compile but would wire the wrong state.
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
            content = { AddContactDialogSurfaceBody(
                isOnboardingPhoneStep,
                isAdmin,
                onSearchBots,
                onAddContact,
                onDismiss,
                isLoading,
                selectedTab,
                errorMessage,
                nearbyResult,
                countryCode,
                localNumber,
                name,
                onLookupByPhone,
                onContactRequestSent,
                directId,
                nearbyUsername,
                onSendNearbyLike,
                botQuery,
                botSearchLoading,
                botResults,
                featuredBotsLoading,
                featuredBots,
                onAddBot,
            )() },
        )
    }
}
