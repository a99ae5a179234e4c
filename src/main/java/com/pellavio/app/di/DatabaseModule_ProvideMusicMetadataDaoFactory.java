/*
 * Resolves a MusicMetadataDao for injection: get() takes the AppDatabase from the provider and
 * delegates to DatabaseModule.INSTANCE.provideMusicMetadataDao.
 */
package com.pellavio.app.di;

import com.pellavio.app.data.local.AppDatabase;
import com.pellavio.app.data.local.MusicMetadataDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvideMusicMetadataDaoFactory implements Factory<MusicMetadataDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideMusicMetadataDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MusicMetadataDao get() {
    return provideMusicMetadataDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideMusicMetadataDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideMusicMetadataDaoFactory(databaseProvider);
  }

  public static MusicMetadataDao provideMusicMetadataDao(AppDatabase database) {
    // The static form lets callers that already hold an AppDatabase obtain the DAO directly; a
    // null result from the module throws instead of being returned.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMusicMetadataDao(database));
  }
}
