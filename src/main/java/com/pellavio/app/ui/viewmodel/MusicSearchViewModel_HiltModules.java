/*
 * Hilt modules that register MusicSearchViewModel in Hilt's view model map. KeyModule puts the
 * class into the key set, and BindsModule maps the same class key to the instance Dagger builds.
 */
package com.pellavio.app.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MusicSearchViewModel_HiltModules {
  private MusicSearchViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(MusicSearchViewModel.class)
    public static boolean provide() {
      // The boolean carries no information; the class key on this entry is what gets recorded.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Because this is a Binds method, no body is needed: Dagger upcasts the MusicSearchViewModel
     * it can already build to ViewModel.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(MusicSearchViewModel.class)
    public abstract ViewModel binds(MusicSearchViewModel vm);
  }
}
