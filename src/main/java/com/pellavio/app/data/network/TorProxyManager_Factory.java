/*
 * Creates TorProxyManager objects from a provider-supplied Context. FallbackInterceptor_Factory
 * can take its TorProxyManager from here.
 */
package com.pellavio.app.data.network;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorProxyManager_Factory implements Factory<TorProxyManager> {
  private final Provider<Context> contextProvider;

  public TorProxyManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TorProxyManager get() {
    // Fetches the Context on each call and delegates construction to newInstance.
    return newInstance(contextProvider.get());
  }

  public static TorProxyManager_Factory create(Provider<Context> contextProvider) {
    return new TorProxyManager_Factory(contextProvider);
  }

  public static TorProxyManager newInstance(Context context) {
    // Builds a new manager on every call. Any sharing has to be arranged outside this factory.
    return new TorProxyManager(context);
  }
}
