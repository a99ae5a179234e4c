/*
 * A zero-argument like callback for a nearby profile. If the age flag captured at construction is
 * true, it launches sendLike for the profile's userId in the view model's scope; otherwise it only
 * calls the age-verification callback.
 */
package com.pellavio.app.ui.screens

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.NearbyProfileResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.sendLike
import kotlinx.coroutines.launch

internal class NearbyProfileSendLikeAction(
    private val isAgeVerified: Boolean,
    private val viewModel: MainViewModel,
    private val profile: NearbyProfileResponse,
    private val onAgeVerificationRequired: () -> Unit,
) : () -> Unit
{
    public override operator fun invoke() {
        // The flag is fixed when this object is built, so a verification made later takes effect
        // only in a newly constructed action.
        if (isAgeVerified) viewModel.viewModelScope.launch { viewModel.sendLike(profile.userId) }
        else onAgeVerificationRequired()
    }
}
