/*
 * Pops the nav controller's back stack once and ignores the returned Boolean.
 */
package com.pellavio.app

import androidx.navigation.NavHostController

class PopBackStackAction(
    private val navController: NavHostController,
) {

    suspend fun run() {
        navController.popBackStack()
    }
}
