/*
 * Updates a report's status on the server and reloads the reports, while exceptions are only
 * logged.
 */
package com.pellavio.app.ui

import timber.log.Timber

suspend fun adminUpdateReportStatus(model: MainViewModel, reportId: String, status: String) {
    try {
        val token = model.tokenManager.getToken() ?: return
        model.apiService.adminUpdateReportStatus("Bearer $token", reportId, mapOf("status" to status))
        // The reload runs without checking the response code.
        model.loadAdminUserReports(model._adminReportStatusFilter.value)
    } catch (e: Exception) { Timber.tag("MainViewModel").w("adminUpdateReportStatus: ${e.message}") }
}
