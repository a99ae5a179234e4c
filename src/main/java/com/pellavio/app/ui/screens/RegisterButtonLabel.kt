/*
 * Fills a button's content with either a small spinner while an OTP is being sent or a bold 18 sp
 * label for register or login mode. Both choices read caller-owned state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

/**
 * RowScope as receiver limits calls to Row-like slots, such as a Material button's content lambda.
 */
@Composable
fun RowScope.RegisterButtonLabel(isSendingOtp: MutableState<Boolean>, isRegisterMode: MutableState<Boolean>) {
    // The sending flag takes precedence: while it is true, no text is shown in either mode, and
    // the spinner is drawn in onPrimary.
    if (isSendingOtp.value) { CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp) }
    else { Text(text = stringResource(if (isRegisterMode.value) R.string.login_button_register else R.string.login_button_login), fontSize = 18.sp, fontWeight = FontWeight.Bold) }
}
