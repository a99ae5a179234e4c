/*
 * Hands out one Room database and, taken from it, one instance of each DAO. Every provider here is
 * singleton-scoped, so each DAO is fetched from the database once and then shared by all injection
 * sites.
 */
package com.pellavio.app.di

import android.content.Context
import androidx.room.Room
import com.pellavio.app.data.local.AppDatabase
import com.pellavio.app.data.local.ContactDao
import com.pellavio.app.data.local.GroupDao
import com.pellavio.app.data.local.GroupSenderKeyDao
import com.pellavio.app.data.local.MessageDao
import com.pellavio.app.data.local.MusicMetadataDao
import com.pellavio.app.data.local.PollDao
import com.pellavio.app.data.local.StatusDao
import com.pellavio.app.data.local.UserDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Provides the database of the active profile and its DAOs. The profile is read once, when the
 * database is first built; a profile switch therefore restarts the process.
 */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * Only the application context reaches Room here, so the database does not hold on to an
     * activity.
     */
    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, AppDatabase.databaseName(context))
            .build()

    /**
     * Each DAO provider depends on AppDatabase, so asking for any DAO first builds the database if
     * nothing has done so yet.
     */
    @Provides
    @Singleton
    fun provideUserDao(database: AppDatabase): UserDao = database.userDao()

    @Provides
    @Singleton
    fun provideContactDao(database: AppDatabase): ContactDao = database.contactDao()

    @Provides
    @Singleton
    fun provideMessageDao(database: AppDatabase): MessageDao = database.messageDao()

    @Provides
    @Singleton
    fun provideStatusDao(database: AppDatabase): StatusDao = database.statusDao()

    @Provides
    @Singleton
    fun provideGroupDao(database: AppDatabase): GroupDao = database.groupDao()

    @Provides
    @Singleton
    fun provideGroupSenderKeyDao(database: AppDatabase): GroupSenderKeyDao = database.groupSenderKeyDao()

    @Provides
    @Singleton
    fun providePollDao(database: AppDatabase): PollDao = database.pollDao()

    /**
     * The DAOs come straight from the accessors of AppDatabase. A new DAO there needs a matching
     * singleton provider here before it can be injected.
     */
    @Provides
    @Singleton
    fun provideMusicMetadataDao(database: AppDatabase): MusicMetadataDao = database.musicMetadataDao()
}
