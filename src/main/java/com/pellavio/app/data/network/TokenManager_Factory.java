/*
 * Dagger factory for TokenManager. create wraps a Context provider, and each get() takes a Context
 * from it and builds a new TokenManager through newInstance; this class keeps no instance itself.
 */
package com.pellavio.app.data.network;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Makes a TokenManager from the application Context; the component keeps it as a singleton.
 */
public final class TokenManager_Factory implements Factory<TokenManager> {
  private final Provider<Context> contextProvider;

  public TokenManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TokenManager get() {
    return newInstance(contextProvider.get());
  }

  public static TokenManager_Factory create(Provider<Context> contextProvider) {
    return new TokenManager_Factory(contextProvider);
  }

  public static TokenManager newInstance(Context context) {
    return new TokenManager(context);
  }
}
