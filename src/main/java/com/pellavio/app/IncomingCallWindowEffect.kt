/*
 * Keeps the window flags and navigation in step with the incoming call state. When there is a call
 * and a user, it shows the activity over the lock screen, turns the screen on and keeps it on,
 * then opens incoming_call once a route exists. When there is no call, it undoes the lock-screen
 * flags, clears keep-screen-on outside the video and tilt_n_drop routes, and pops a leftover
 * incoming_call page.
 */
package com.pellavio.app

import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.IncomingCallState
import kotlinx.coroutines.delay

/**
 * 来电窗口效果 LaunchedEffect
 * 根据来电状态控制锁屏显示
 */
internal suspend fun incomingCallWindowEffect(
    activity: MainActivity,
    navController: NavHostController,
    incomingCall: State<IncomingCallState?>,
    currentUser: State<UserEntity?>
) {
    // A call without a user matches neither branch, so the flags and navigation stay as they are.
    if (incomingCall.value != null && currentUser.value != null) {
        // 有来电时，设置锁屏显示标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and above use the activity methods, while older releases use the deprecated
            // window flags.
            activity.setShowWhenLocked(true)
            activity.setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            activity.window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        
        // 保持屏幕常亮（来电时）
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // 导航到来电页面（确保只导航一次）
        // 等待导航图构建完成（当前路由非空）
        run {
            var attempts = 0
            val maxAttempts = 20 // 最多等待 1 秒
            // Polls every 50 ms, up to 20 times (about one second), until a destination exists,
            // and then navigates either way.
            while (navController.currentBackStackEntry?.destination?.route == null && attempts < maxAttempts) {
                delay(50)
                attempts++
            }
        }

        val currentRoute = navController.currentBackStackEntry?.destination?.route
        if (currentRoute != "incoming_call") {
            navController.navigate("incoming_call") {
                launchSingleTop = true
            }
        }
    } else if (incomingCall.value == null) {
        // 没有来电时，清除锁屏显示标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(false)
            activity.setTurnScreenOn(false)
        } else {
            @Suppress("DEPRECATION")
            activity.window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        
        // 来电结束后取消屏幕常亮（视频通话和 Tilt'n'Drop 自己保持常亮）
        val routeNow = navController.currentBackStackEntry?.destination?.route
        // The null-safe check treats a null route as not video_call, so the flag is cleared when
        // no route exists.
        if (routeNow?.startsWith("video_call") != true && routeNow != "tilt_n_drop") {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // 如果当前在来电页面但 incomingCall 为 null，说明来电已结束（挂断/拒绝等）
        // 这种情况应该返回上一页
        if (navController.currentBackStackEntry?.destination?.route == "incoming_call") {
            navController.popBackStack()
        }
    }
}
