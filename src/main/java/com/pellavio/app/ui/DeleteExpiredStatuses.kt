/*
 * Deletes expired statuses, passing the current epoch milliseconds as the reference time.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.deleteExpiredStatuses() {
        statusDao.deleteExpired(System.currentTimeMillis())
    }
