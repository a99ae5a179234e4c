/*
 * Creates P2PMeshManager objects from a Context that is fetched through a provider each time an
 * instance is requested.
 */
package com.pellavio.app.data.network;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class P2PMeshManager_Factory implements Factory<P2PMeshManager> {
  private final Provider<Context> contextProvider;

  public P2PMeshManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public P2PMeshManager get() {
    // The Context is obtained here, not in the constructor, so the provider is never called until
    // an instance is requested.
    return newInstance(contextProvider.get());
  }

  public static P2PMeshManager_Factory create(Provider<Context> contextProvider) {
    return new P2PMeshManager_Factory(contextProvider);
  }

  public static P2PMeshManager newInstance(Context context) {
    // Returns a new manager on every call. This class caches nothing.
    return new P2PMeshManager(context);
  }
}
