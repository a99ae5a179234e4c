/*
 * Resolves ContactDao through the static provideContactDao, which delegates to
 * DatabaseModule.INSTANCE. The factory itself keeps no result, so repeated get() calls reuse the
 * DAO only when the injector scopes it.
 */
package com.pellavio.app.di;

import com.pellavio.app.data.local.AppDatabase;
import com.pellavio.app.data.local.ContactDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies ContactDao from AppDatabase; the database is taken from the provider on every get().
 */
public final class DatabaseModule_ProvideContactDaoFactory implements Factory<ContactDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideContactDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ContactDao get() {
    return provideContactDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideContactDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideContactDaoFactory(databaseProvider);
  }

  public static ContactDao provideContactDao(AppDatabase database) {
    // checkNotNullFromProvides throws if the module returns null, so a missing DAO fails here
    // rather than at its first use.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideContactDao(database));
  }
}
