/*
 * Feeds StatusDao to the injector. Its only state is the database provider given to the
 * constructor or create(), and get() passes that provider's value through the static
 * provideStatusDao to DatabaseModule.INSTANCE.
 */
package com.pellavio.app.di;

import com.pellavio.app.data.local.AppDatabase;
import com.pellavio.app.data.local.StatusDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies StatusDao from AppDatabase; the database is taken from the provider on every get().
 */
public final class DatabaseModule_ProvideStatusDaoFactory implements Factory<StatusDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideStatusDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public StatusDao get() {
    return provideStatusDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideStatusDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideStatusDaoFactory(databaseProvider);
  }

  public static StatusDao provideStatusDao(AppDatabase database) {
    // The null check turns a null from the module into an immediate exception rather than a null
    // field in the class that asked for StatusDao.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideStatusDao(database));
  }
}
