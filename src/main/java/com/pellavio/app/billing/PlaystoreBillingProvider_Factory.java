/*
 * Creates PlaystoreBillingProvider objects, each built from a Context that is fetched from a
 * provider.
 */
package com.pellavio.app.billing;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaystoreBillingProvider_Factory implements Factory<PlaystoreBillingProvider> {
  private final Provider<Context> contextProvider;

  public PlaystoreBillingProvider_Factory(Provider<Context> contextProvider) {
    // Keeps the provider itself rather than a Context, so nothing is resolved while the factory is
    // being built.
    this.contextProvider = contextProvider;
  }

  @Override
  public PlaystoreBillingProvider get() {
    // Fetches the Context afresh on each call and then delegates to newInstance.
    return newInstance(contextProvider.get());
  }

  public static PlaystoreBillingProvider_Factory create(Provider<Context> contextProvider) {
    return new PlaystoreBillingProvider_Factory(contextProvider);
  }

  /**
   * Lets callers that already hold a Context build an instance without a provider.
   */
  public static PlaystoreBillingProvider newInstance(Context context) {
    return new PlaystoreBillingProvider(context);
  }
}
