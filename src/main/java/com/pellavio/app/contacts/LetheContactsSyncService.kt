/*
 * Hands the system a binder from one LetheContactsSyncAdapter shared across the process, built on
 * first bind from the application context.
 */
package com.pellavio.app.contacts

import android.app.Service
import android.content.Intent
import android.os.IBinder

class LetheContactsSyncService : Service() {

    companion object {
        @Volatile private var instance: LetheContactsSyncAdapter? = null
        private val lock = Any()
    }

    // Lazily creates one shared sync adapter for the whole process.
    private fun getSyncAdapter(): LetheContactsSyncAdapter =
        instance ?: synchronized(lock) {
            // Rechecked under the lock so two threads binding at once still create only one
            // adapter.
            instance ?: LetheContactsSyncAdapter(applicationContext, true).also { instance = it }
        }

    override fun onBind(intent: Intent?): IBinder = getSyncAdapter().syncAdapterBinder
}
