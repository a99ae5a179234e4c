/*
 * Creates FallbackInterceptor objects around a TorProxyManager taken from a provider.
 * TorProxyManager_Factory can supply that manager, which is itself built from a Context.
 */
package com.pellavio.app.data.network;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FallbackInterceptor_Factory implements Factory<FallbackInterceptor> {
  private final Provider<TorProxyManager> torProxyManagerProvider;

  public FallbackInterceptor_Factory(Provider<TorProxyManager> torProxyManagerProvider) {
    // Holds the provider without calling it, so no TorProxyManager is requested while this factory
    // is being constructed.
    this.torProxyManagerProvider = torProxyManagerProvider;
  }

  @Override
  public FallbackInterceptor get() {
    // Resolves the manager on each call and builds a new interceptor around it.
    return newInstance(torProxyManagerProvider.get());
  }

  public static FallbackInterceptor_Factory create(Provider<TorProxyManager> torProxyManagerProvider) {
    return new FallbackInterceptor_Factory(torProxyManagerProvider);
  }

  public static FallbackInterceptor newInstance(TorProxyManager torProxyManager) {
    // Passes the manager to the constructor as it is received.
    return new FallbackInterceptor(torProxyManager);
  }
}
