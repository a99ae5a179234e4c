/*
 * Sends a user report and calls onSuccess whether the request returns or throws.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ReportUserRequest
import timber.log.Timber

/**
 * Meldet einen Nutzer; onSuccess wird auch bei einem Fehler aufgerufen.
 */
internal suspend fun MainViewModel.reportUserBlock(reportedUserId: String, reason: String, details: String, reportContext: String, onSuccess: () -> Unit) {
        try {
            // The response is never inspected, so only a thrown exception takes the logging path
            // below.
            apiService.reportUser(ReportUserRequest(reportedUserId, reason, details, reportContext))
            onSuccess()
        } catch (e: Exception) {
            Timber.tag("LETHE_REPORT").w("reportUser: ${e.message}")
            onSuccess()
        }
    }
