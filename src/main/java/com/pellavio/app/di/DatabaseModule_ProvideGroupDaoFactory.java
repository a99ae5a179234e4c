/*
 * Wraps DatabaseModule.provideGroupDao as a Factory: get() resolves the database from its provider
 * and hands it to the static provideGroupDao, which callers can also invoke directly with a
 * database they already hold.
 */
package com.pellavio.app.di;

import com.pellavio.app.data.local.AppDatabase;
import com.pellavio.app.data.local.GroupDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies GroupDao from AppDatabase; the database is taken from the provider on every get().
 */
public final class DatabaseModule_ProvideGroupDaoFactory implements Factory<GroupDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideGroupDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public GroupDao get() {
    return provideGroupDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideGroupDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideGroupDaoFactory(databaseProvider);
  }

  public static GroupDao provideGroupDao(AppDatabase database) {
    // A null GroupDao from the module throws here, so no null reaches an injection site.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGroupDao(database));
  }
}
