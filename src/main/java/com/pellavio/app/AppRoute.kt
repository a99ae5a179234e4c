package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * A navigation destination written as an object: its route string and the content drawn for one
 * back-stack entry of that route.
 */
internal interface AppRoute {

    /** Route pattern the destination is registered under. */
    val route: String

    /**
     * Draws the destination. [scope] is the NavHost's animated scope of this entry and [navEntry]
     * the entry itself (arguments, saved state).
     */
    @Composable
    fun Render(
        activity: MainActivity,
        navController: NavHostController,
        scope: AnimatedContentScope,
        navEntry: NavBackStackEntry,
    )
}
