/*
 * Suspending helper that pops the navigation back stack by one entry.
 */
package com.pellavio.app

import androidx.navigation.NavHostController

suspend fun popBackStackEffect(navController: NavHostController) {
    navController.popBackStack()
}
