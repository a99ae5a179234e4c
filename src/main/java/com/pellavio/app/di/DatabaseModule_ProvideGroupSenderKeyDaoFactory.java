/*
 * Hands out a GroupSenderKeyDao by fetching the AppDatabase from its provider and passing it to
 * DatabaseModule.INSTANCE.provideGroupSenderKeyDao, failing fast if that returns null.
 */
package com.pellavio.app.di;

import com.pellavio.app.data.local.AppDatabase;
import com.pellavio.app.data.local.GroupSenderKeyDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvideGroupSenderKeyDaoFactory implements Factory<GroupSenderKeyDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideGroupSenderKeyDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public GroupSenderKeyDao get() {
    // The database is requested from the provider on each call, so the DAO comes from whichever
    // AppDatabase that provider yields at the time.
    return provideGroupSenderKeyDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideGroupSenderKeyDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideGroupSenderKeyDaoFactory(databaseProvider);
  }

  public static GroupSenderKeyDao provideGroupSenderKeyDao(AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGroupSenderKeyDao(database));
  }
}
