package com.pellavio.app.contacts

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle
import com.pellavio.app.CarAppEntryPoint
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Sync adapter of the [LETHE_ACCOUNT_TYPE] account: writes the stored contacts into the Contacts
 * app with their call rows (see [LetheContactsIntegration]). Runs on the sync thread the system
 * gives it; the account only exists while the integration is switched on.
 */
class LetheContactsSyncAdapter(context: Context, autoInitialize: Boolean) :
    AbstractThreadedSyncAdapter(context, autoInitialize) {

    override fun onPerformSync(
        account: Account?, extras: Bundle?, authority: String?,
        provider: ContentProviderClient?, syncResult: SyncResult
    ) {
        if (!LetheContactsIntegration.hasWritePermission(context)) return
        try {
            val contactDao = EntryPointAccessors.fromApplication(context, CarAppEntryPoint::class.java).contactDao()
            LetheContactsIntegration.sync(context, runBlocking { contactDao.getAllContacts().first() })
        } catch (e: Exception) {
            Timber.w(e, "Kontakte-Sync fehlgeschlagen")
            syncResult.stats.numIoExceptions++
        }
    }
}
