/*
 * Dagger factory for UserPreferencesRepository. create() stores a Context provider and an
 * EncryptedCredentialStore provider. get() takes one value from each and passes both to
 * newInstance, which only calls the repository constructor. newInstance is static, so it can also
 * be called with ready values, without going through the providers.
 */
package com.pellavio.app.data.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Makes a UserPreferencesRepository from the application Context and the credential store; the
 * component keeps it as a singleton.
 */
public final class UserPreferencesRepository_Factory implements Factory<UserPreferencesRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<EncryptedCredentialStore> encryptedCredentialStoreProvider;

  public UserPreferencesRepository_Factory(Provider<Context> contextProvider,
      Provider<EncryptedCredentialStore> encryptedCredentialStoreProvider) {
    this.contextProvider = contextProvider;
    this.encryptedCredentialStoreProvider = encryptedCredentialStoreProvider;
  }

  @Override
  public UserPreferencesRepository get() {
    // Both providers are queried on every call, and every call constructs a new repository.
    return newInstance(contextProvider.get(), encryptedCredentialStoreProvider.get());
  }

  public static UserPreferencesRepository_Factory create(Provider<Context> contextProvider,
      Provider<EncryptedCredentialStore> encryptedCredentialStoreProvider) {
    return new UserPreferencesRepository_Factory(contextProvider, encryptedCredentialStoreProvider);
  }

  public static UserPreferencesRepository newInstance(Context context,
      EncryptedCredentialStore encryptedCredentialStore) {
    return new UserPreferencesRepository(context, encryptedCredentialStore);
  }
}
