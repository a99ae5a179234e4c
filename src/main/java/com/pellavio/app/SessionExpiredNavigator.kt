package com.pellavio.app

import androidx.navigation.NavHostController
import com.pellavio.app.data.local.UserEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

// Session-expired → back to login (one-shot event from the ViewModel).
internal class SessionExpiredNavigator(val navController: NavHostController, val currentUser: StateFlow<UserEntity?>) : FlowCollector<Unit> {
        override suspend fun emit(value: Unit) {
            // Waits for the logout (SessionExpiredCollector), so login is not left for the contacts.
            currentUser.first { it == null }
            // Every emitted event navigates to login, and the emitted value carries no data.
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        }
    }
