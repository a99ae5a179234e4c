/*
 * Produces a PollDao on demand by resolving the AppDatabase provider inside get() and passing the
 * database to DatabaseModule.INSTANCE.providePollDao.
 */
package com.pellavio.app.di;

import com.pellavio.app.data.local.AppDatabase;
import com.pellavio.app.data.local.PollDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvidePollDaoFactory implements Factory<PollDao> {
  /**
   * Stored as a Provider rather than a database, so the AppDatabase is not resolved until get() is
   * first called.
   */
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvidePollDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public PollDao get() {
    return providePollDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvidePollDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvidePollDaoFactory(databaseProvider);
  }

  public static PollDao providePollDao(AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.providePollDao(database));
  }
}
