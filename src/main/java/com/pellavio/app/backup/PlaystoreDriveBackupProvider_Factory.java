/*
 * Supplies PlaystoreDriveBackupProvider objects, which need no dependencies. It hands out one
 * shared factory object, which is held in a lazily initialized holder class.
 */
package com.pellavio.app.backup;

import dagger.internal.Factory;

public final class PlaystoreDriveBackupProvider_Factory implements Factory<PlaystoreDriveBackupProvider> {
  @Override
  public PlaystoreDriveBackupProvider get() {
    return newInstance();
  }

  public static PlaystoreDriveBackupProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PlaystoreDriveBackupProvider newInstance() {
    // Constructs a new object on every call, whether it is reached directly or through get().
    return new PlaystoreDriveBackupProvider();
  }

  private static final class InstanceHolder {
    /**
     * Class initialization creates this object once, on the first call to create(), with no
     * explicit locking.
     */
    private static final PlaystoreDriveBackupProvider_Factory INSTANCE = new PlaystoreDriveBackupProvider_Factory();
  }
}
