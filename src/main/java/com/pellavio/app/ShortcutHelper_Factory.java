/*
 * Creates ShortcutHelper objects from a context provider. get resolves the context on every call
 * and builds a new helper, and newInstance does the same from a context value.
 */
package com.pellavio.app;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ShortcutHelper_Factory implements Factory<ShortcutHelper> {
  private final Provider<Context> contextProvider;

  public ShortcutHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ShortcutHelper get() {
    return newInstance(contextProvider.get());
  }

  public static ShortcutHelper_Factory create(Provider<Context> contextProvider) {
    return new ShortcutHelper_Factory(contextProvider);
  }

  public static ShortcutHelper newInstance(Context context) {
    return new ShortcutHelper(context);
  }
}
