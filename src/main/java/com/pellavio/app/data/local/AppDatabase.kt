package com.pellavio.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The Room database of one profile. Each profile slot has its own file, "secure_chat_<slot>", so
 * switching accounts means opening another file (the app restarts for it).
 */
@Database(
    entities = [
        UserEntity::class,
        ContactEntity::class,
        MessageEntity::class,
        StatusEntity::class,
        GroupEntity::class,
        GroupSenderKeyEntity::class,
        PollEntity::class,
        MusicMetadataEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao
    abstract fun statusDao(): StatusDao
    abstract fun groupDao(): GroupDao
    abstract fun groupSenderKeyDao(): GroupSenderKeyDao
    abstract fun pollDao(): PollDao
    abstract fun musicMetadataDao(): MusicMetadataDao

    companion object {
        /** File name prefix; other code opens saved accounts' databases by it. */
        const val NAME_PREFIX = "secure_chat_"

        /** Database file of the active profile; before any login the slot "default" is used. */
        fun databaseName(context: Context): String =
            NAME_PREFIX + ProfileManager.getActiveProfile(context).ifEmpty { "default" }
    }
}
