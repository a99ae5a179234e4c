package com.pellavio.app

import androidx.navigation.NavHostController

// Observes session-expired events and returns to the Login screen.
internal suspend fun sessionExpiryObserver(
    activity: MainActivity,
    navController: NavHostController
) {
    // collect suspends for as long as the flow stays active, handling each event in order.
    activity.viewModel.sessionExpiredEvent.collect(SessionExpiredNavigator(navController, activity.viewModel.currentUser))
}
