/*
 * Holds fixed icon and text contents for the live stream configuration screen as fields of one
 * object, so each lambda is created once and shared. Two take a RowScope receiver for row content;
 * the others are icon slots.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

/**
 * 直播配置页面的 Composable lambda 单例。
 *
 * @suppress
 */
@Suppress("ClassName")
internal object `ComposableSingletons$LiveStreamConfigScreenKt` {
  /**
   * Theme-default text, unlike lambda_6, which sets white, 16 sp and bold.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.live_config_grant_permission))
  }

  /**
   * Pure white tint; the copy icons below use white at 70 percent opacity.
   */
  internal val lambda_2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack, 
        contentDescription = stringResource(R.string.general_back),
        tint = Color.White,
      )
  }

  /**
   * The description names the mirror action rather than the camera-switch glyph.
   */
  internal val lambda_3: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Cameraswitch, 
        contentDescription = stringResource(R.string.live_config_mirror_cd),
        tint = Color.White,
      )
  }

  /**
   * At 16 dp and 0.7 alpha this copy icon is smaller and dimmer; lambda_5 differs only in its
   * description.
   */
  internal val lambda_4: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ContentCopy, 
        contentDescription = stringResource(R.string.live_config_copy_url_cd), 
        modifier = Modifier.size(16.dp),
        tint = Color.White.copy(alpha = 0.7f),
      )
  }

  internal val lambda_5: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ContentCopy, 
        contentDescription = stringResource(R.string.live_config_copy_key_cd), 
        modifier = Modifier.size(16.dp),
        tint = Color.White.copy(alpha = 0.7f),
      )
  }

  internal val lambda_6: @Composable RowScope.() -> Unit = {
    // 开始推流按钮
    Text(
        text = stringResource(R.string.live_config_start_button), 
        color = Color.White, 
        fontSize = 16.sp, 
        fontWeight = FontWeight.Bold,
      )
  }

  /**
   * A null description makes the check decorative to accessibility; untinted, it takes the
   * surrounding content color.
   */
  internal val lambda_7: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Check, 
        contentDescription = null, 
        modifier = Modifier.size(14.dp),
      )
  }
}
