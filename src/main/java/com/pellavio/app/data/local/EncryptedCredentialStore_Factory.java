/*
 * Creates EncryptedCredentialStore objects, each constructed from a Context that is resolved
 * through a provider at request time.
 */
package com.pellavio.app.data.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EncryptedCredentialStore_Factory implements Factory<EncryptedCredentialStore> {
  private final Provider<Context> contextProvider;

  public EncryptedCredentialStore_Factory(Provider<Context> contextProvider) {
    // Only the provider is stored. Resolving it is deferred until get() is called.
    this.contextProvider = contextProvider;
  }

  @Override
  public EncryptedCredentialStore get() {
    // Each call fetches the Context again and returns a new store built around it.
    return newInstance(contextProvider.get());
  }

  public static EncryptedCredentialStore_Factory create(Provider<Context> contextProvider) {
    return new EncryptedCredentialStore_Factory(contextProvider);
  }

  /**
   * Direct path for code that already holds a Context and does not need a provider.
   */
  public static EncryptedCredentialStore newInstance(Context context) {
    return new EncryptedCredentialStore(context);
  }
}
