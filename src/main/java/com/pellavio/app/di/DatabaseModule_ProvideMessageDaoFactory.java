/*
 * Turns the module's MessageDao provider into a Factory the injector can call. create() builds a
 * factory around a database provider, and get() goes through the static provideMessageDao, so both
 * paths share the same null check.
 */
package com.pellavio.app.di;

import com.pellavio.app.data.local.AppDatabase;
import com.pellavio.app.data.local.MessageDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies MessageDao from AppDatabase; the database is taken from the provider on every get().
 */
public final class DatabaseModule_ProvideMessageDaoFactory implements Factory<MessageDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideMessageDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MessageDao get() {
    return provideMessageDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideMessageDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideMessageDaoFactory(databaseProvider);
  }

  public static MessageDao provideMessageDao(AppDatabase database) {
    // A null here fails fast with an exception about the @Provides method, since the DAO is read
    // from AppDatabase by the module.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMessageDao(database));
  }
}
