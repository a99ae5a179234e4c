package com.pellavio.app

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

// Session-expired → back to login (one-shot event from the ViewModel).
internal class SessionExpiredNavigator(val navController: NavHostController) : FlowCollector<Unit> {
        override suspend fun emit(value: Unit) {
            // Every emitted event navigates to login, and the emitted value carries no data.
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        }
    }
