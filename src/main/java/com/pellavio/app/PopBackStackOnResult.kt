/*
 * Suspending helper that removes the current destination from the navigation back stack.
 */
package com.pellavio.app

import androidx.navigation.NavHostController

suspend fun popBackStackOnResult(navController: NavHostController) {
    navController.popBackStack()
}
