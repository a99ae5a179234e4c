package com.pellavio.app.contacts

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import androidx.core.content.ContextCompat
import com.pellavio.app.data.local.ContactEntity

/**
 * Puts the app's contacts into the system Contacts app, under the account [LETHE_ACCOUNT_TYPE]:
 * one raw contact per confirmed contact (source id = user id) with its name and two rows, voice
 * call and video call. Tapping a row opens the app with the deep link "contact_voice_call" or
 * "contact_video_call" and the user id (see [callDeepLink] and DeepLinkNavigation).
 */
object LetheContactsIntegration {

    const val MIME_VOICE_CALL = "vnd.android.cursor.item/vnd.com.lethe.app.voice_call"
    const val MIME_VIDEO_CALL = "vnd.android.cursor.item/vnd.com.lethe.app.video_call"

    private val account = Account(LETHE_ACCOUNT_NAME, LETHE_ACCOUNT_TYPE)

    /** Reading is needed too: sync compares with the rows already written. */
    fun hasWritePermission(context: Context): Boolean =
        listOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS).all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Brings the account's raw contacts in line with [contacts]: new contacts are added, renamed ones
     * rewritten (the shown name is kept in SYNC1), and those no longer confirmed contacts removed.
     * Bots are left out, since they cannot be called. Creates the account on first use.
     */
    fun sync(context: Context, contacts: List<ContactEntity>) {
        val resolver = context.contentResolver
        if (AccountManager.get(context).addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1)
            // Contacts of an account without groups are hidden unless the account says otherwise.
            resolver.insert(asSyncAdapter(ContactsContract.Settings.CONTENT_URI), ContentValues().apply {
                put(ContactsContract.Settings.ACCOUNT_NAME, account.name)
                put(ContactsContract.Settings.ACCOUNT_TYPE, account.type)
                put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
            })
        }
        val wanted = contacts.filter { it.status == "accepted" && !it.isBot }.associateBy { it.userId }
        // source id -> (raw contact id, name written last time)
        val existing = HashMap<String, Pair<Long, String?>>()
        resolver.query(
            asSyncAdapter(RawContacts.CONTENT_URI), arrayOf(RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC1),
            ACCOUNT_SELECTION + " AND ${RawContacts.DELETED} = 0", arrayOf(account.type, account.name), null
        )?.use { c ->
            while (c.moveToNext()) c.getString(1)?.let { existing[it] = c.getLong(0) to c.getString(2) }
        }
        val ops = ArrayList<ContentProviderOperation>()
        for ((sourceId, row) in existing) {
            val contact = wanted[sourceId]
            if (contact == null) {
                ops += ContentProviderOperation.newDelete(rawContactUri(row.first)).build()
            } else if (contact.displayName != row.second) {
                ops += ContentProviderOperation.newDelete(asSyncAdapter(Data.CONTENT_URI))
                    .withSelection("${Data.RAW_CONTACT_ID} = ?", arrayOf(row.first.toString())).build()
                ops += ContentProviderOperation.newUpdate(rawContactUri(row.first))
                    .withValue(RawContacts.SYNC1, contact.displayName).build()
                addDataRows(ops, contact, rawContactId = row.first)
            }
            if (ops.size > BATCH_LIMIT) apply(resolver, ops)
        }
        for (contact in wanted.values) {
            if (contact.userId in existing) continue
            val back = ops.size
            ops += ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
                .withValue(RawContacts.ACCOUNT_NAME, account.name)
                .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(RawContacts.SOURCE_ID, contact.userId)
                .withValue(RawContacts.SYNC1, contact.displayName).build()
            addDataRows(ops, contact, backReference = back)
            if (ops.size > BATCH_LIMIT) apply(resolver, ops)
        }
        apply(resolver, ops)
    }

    /** Removes the account; its raw contacts go with it. */
    fun removeIntegration(context: Context) {
        context.contentResolver.delete(asSyncAdapter(RawContacts.CONTENT_URI), ACCOUNT_SELECTION, arrayOf(account.type, account.name))
        AccountManager.get(context).removeAccountExplicitly(account)
    }

    /**
     * The deep link (user id, type) for a tap on one of the account's call rows in the Contacts
     * app, which opens the row's data uri; null for any other intent.
     */
    fun callDeepLink(context: Context, intent: Intent): Pair<String, String>? {
        val uri = intent.data ?: return null
        if (intent.action != Intent.ACTION_VIEW || uri.authority != ContactsContract.AUTHORITY) return null
        return try {
            context.contentResolver.query(uri, arrayOf(Data.MIMETYPE, Data.DATA1, RawContacts.ACCOUNT_TYPE), null, null, null)?.use { c ->
                // Only rows of this app's account count, not look-alikes another app wrote.
                if (!c.moveToFirst() || c.getString(2) != LETHE_ACCOUNT_TYPE) return null
                val type = when (c.getString(0)) {
                    MIME_VOICE_CALL -> "contact_voice_call"
                    MIME_VIDEO_CALL -> "contact_video_call"
                    else -> return null
                }
                c.getString(1)?.takeIf { it.isNotBlank() }?.let { it to type }
            }
        } catch (e: Exception) {
            // Without read permission or for an unknown uri the intent is simply not ours.
            null
        }
    }

    private const val BATCH_LIMIT = 300
    private const val ACCOUNT_SELECTION = "${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ?"

    private fun addDataRows(
        ops: MutableList<ContentProviderOperation>, contact: ContactEntity,
        rawContactId: Long? = null, backReference: Int = 0
    ) {
        fun row(mime: String) = ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI)).apply {
            if (rawContactId != null) withValue(Data.RAW_CONTACT_ID, rawContactId)
            else withValueBackReference(Data.RAW_CONTACT_ID, backReference)
        }.withValue(Data.MIMETYPE, mime)
        ops += row(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, contact.displayName).build()
        // DATA1 holds the user id, DATA2 the summary and DATA3 the detail the Contacts app shows.
        ops += row(MIME_VOICE_CALL).withValue(Data.DATA1, contact.userId)
            .withValue(Data.DATA2, LETHE_ACCOUNT_NAME).withValue(Data.DATA3, "Sprachanruf").build()
        ops += row(MIME_VIDEO_CALL).withValue(Data.DATA1, contact.userId)
            .withValue(Data.DATA2, LETHE_ACCOUNT_NAME).withValue(Data.DATA3, "Videoanruf").build()
    }

    private fun apply(resolver: ContentResolver, ops: ArrayList<ContentProviderOperation>) {
        if (ops.isEmpty()) return
        resolver.applyBatch(ContactsContract.AUTHORITY, ops)
        ops.clear()
    }

    private fun rawContactUri(id: Long): Uri = asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id))

    /** As the account's sync adapter: deletes are real, and only this account's rows are seen. */
    private fun asSyncAdapter(uri: Uri): Uri = uri.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
        .build()
}
