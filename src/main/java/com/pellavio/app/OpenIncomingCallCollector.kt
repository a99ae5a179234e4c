/*
 * Collects the view model's open-incoming-call requests while the calling coroutine runs, and
 * passes each emission to IncomingCallFlowCollector.
 */
package com.pellavio.app

import androidx.navigation.NavHostController

/**
 * 打开来电请求收集器
 * 收到打开来电请求时，打开来电界面
 */
internal suspend fun openIncomingCallCollector(
    activity: MainActivity,
    navController: NavHostController
) {
    activity.viewModel.openIncomingCallRequests.collect(IncomingCallFlowCollector(navController))
}
