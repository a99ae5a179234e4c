package com.pellavio.app.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /** All contacts, re-emitted on every change of the table. */
    @Query("SELECT * FROM contacts")
    fun getAllContacts(): Flow<List<ContactEntity>>

    /** Returns null when the user is not a contact. */
    @Query("SELECT * FROM contacts WHERE userId = :userId LIMIT 1")
    suspend fun getContactById(userId: String): ContactEntity?

    /** A contact with the same userId is replaced whole. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContact(contact: ContactEntity)

    /** Writes every column of the row with this userId; nothing happens if there is none. */
    @Update
    suspend fun updateContact(contact: ContactEntity)

    @Delete
    suspend fun delete(contact: ContactEntity)

    /** A null alias resets the contact to its server name. */
    @Query("UPDATE contacts SET customAlias = :alias WHERE userId = :userId")
    suspend fun updateAlias(userId: String, alias: String?)

    @Query("DELETE FROM contacts")
    suspend fun clearAll()
}
