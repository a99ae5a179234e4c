package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.TiltNDropScreen

/** Shows [TiltNDropScreen] with the partner parameters held by the view model. */
internal class TiltNDropDestination(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val vm = activity.viewModel

        // Collected as state, so the screen recomposes whenever the view model replaces or clears
        // the partner parameters.
        val navParams by vm.tiltNDropParams.collectAsState()
        // With no parameters set, the screen gets empty partner strings and acts as host.
        val partnerId = navParams?.partnerId ?: ""
        val partnerName = navParams?.partnerName ?: ""
        val isHost = navParams?.isHost ?: true

        // onNavigateBack clears the stored parameters before popping, so a later visit starts without
        // this partner.
        TiltNDropScreen(
            viewModel = vm,
            partnerId = partnerId,
            partnerName = partnerName,
            isHost = isHost,
            onNavigateBack = {
                activity.viewModel.clearTiltNDropParams()
                navController.popBackStack()
            },
        )
    }
}
