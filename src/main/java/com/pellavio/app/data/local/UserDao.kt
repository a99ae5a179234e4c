/*
 * Declares Room calls on user_me: insert or replace a user, read one row or null, and delete every
 * row.
 */
package com.pellavio.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao interface UserDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: UserEntity)

    @Query("SELECT * FROM user_me LIMIT 1")
    suspend fun getCurrentUser(): UserEntity?

    @Query("DELETE FROM user_me")
    suspend fun clearUser()
}
