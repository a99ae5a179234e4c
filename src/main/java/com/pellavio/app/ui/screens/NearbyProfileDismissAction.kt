/*
 * A zero-argument callback that asks the view model to dismiss the nearby profile, identified by
 * the captured profile's userId.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.NearbyProfileResponse
import com.pellavio.app.ui.MainViewModel

internal class NearbyProfileDismissAction(
    private val viewModel: MainViewModel,
    private val profile: NearbyProfileResponse,
) : () -> Unit
{
    public override operator fun invoke() {
        viewModel.dismissNearbyProfile(profile.userId)
    }
}
