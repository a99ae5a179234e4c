/*
 * Turns each Unit signal from a flow into navigation to the incoming_call route, and skips it when
 * that route is already current.
 */
package com.pellavio.app

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/**
 * 打开来电请求 Flow 收集器
 */
internal class IncomingCallFlowCollector(
    private val navController: NavHostController
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val currentRoute = navController.currentBackStackEntry?.destination?.route
        // 如果当前不在来电页面，导航到来电页面
        if (currentRoute != "incoming_call") {
            navController.navigate("incoming_call") {
                // Also keeps a duplicate entry off the top of the stack if the route check misses.
                launchSingleTop = true
            }
        }
    }
}
