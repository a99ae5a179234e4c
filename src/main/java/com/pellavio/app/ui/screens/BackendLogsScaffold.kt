/*
 * Lays out the backend log screen as a Material 3 Scaffold. The top bar gets the viewer flag, the
 * reload callback, the log lines and a Context. The body gets the same lines, the list scroll
 * state and the Scaffold's padding.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun BackendLogsScaffold(
    showLogViewer: MutableState<Boolean>,
    onLoadAdminLogs: () -> Unit,
    adminLogs: List<String>,
    context: Context,
    logListState: LazyListState
) {
    Scaffold(
        topBar = {
            BackendLogsTopBar(
                showLogViewer = showLogViewer,
                onLoadAdminLogs = onLoadAdminLogs,
                adminLogs = adminLogs,
                context = context
            )
        }
    ) { paddingValues ->
        BackendLogsBody(
            adminLogs = adminLogs,
            logListState = logListState,
            paddingValues = paddingValues
        )
    }
}
