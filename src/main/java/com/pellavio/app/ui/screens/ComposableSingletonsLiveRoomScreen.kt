/*
 * Keeps the live room screen's composable lambdas as fields of one object, so each is built once
 * and reused.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/**
 * 直播间页面的 Composable lambda 单例。
 *
 * @suppress
 */
@Suppress("ClassName")
internal object `ComposableSingletons$LiveRoomScreenKt` {
  /**
   * Forwards with no arguments; lambda_2 to lambda_4 match.
   */
  internal val lambda_1: @Composable () -> Unit = { liveRoomScreenLambda1() }

  internal val lambda_2: @Composable () -> Unit = { liveRoomScreenLambda2() }

  internal val lambda_3: @Composable () -> Unit = { liveRoomScreenLambda3() }

  internal val lambda_4: @Composable () -> Unit = { liveRoomScreenLambda4() }

  /**
   * Needs a RowScope receiver, so it fits row-content slots only.
   */
  internal val lambda_5: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.general_cancel))
  }
}
