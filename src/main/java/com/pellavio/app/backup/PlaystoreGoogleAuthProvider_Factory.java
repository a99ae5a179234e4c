/*
 * Creates PlaystoreGoogleAuthProvider objects, which need no constructor arguments. It exposes a
 * single factory object through a nested holder class.
 */
package com.pellavio.app.backup;

import dagger.internal.Factory;

public final class PlaystoreGoogleAuthProvider_Factory implements Factory<PlaystoreGoogleAuthProvider> {
  @Override
  public PlaystoreGoogleAuthProvider get() {
    return newInstance();
  }

  /**
   * Every call returns the same factory object. The holder class is initialized on first access.
   */
  public static PlaystoreGoogleAuthProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PlaystoreGoogleAuthProvider newInstance() {
    // Returns a new object on every call. The factory keeps no reference to it.
    return new PlaystoreGoogleAuthProvider();
  }

  private static final class InstanceHolder {
    private static final PlaystoreGoogleAuthProvider_Factory INSTANCE = new PlaystoreGoogleAuthProvider_Factory();
  }
}
