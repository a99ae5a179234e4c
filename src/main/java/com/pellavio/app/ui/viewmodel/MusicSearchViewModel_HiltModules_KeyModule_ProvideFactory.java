/*
 * Dagger factory for KeyModule's boolean. It keeps one shared instance, which the holder class
 * creates lazily the first time create is called.
 */
package com.pellavio.app.ui.viewmodel;

import dagger.internal.Factory;

public final class MusicSearchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // This delegates to KeyModule.provide, so it always returns true.
    return provide();
  }

  public static MusicSearchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MusicSearchViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final MusicSearchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MusicSearchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
