/*
 * Creates ChromecastV2Client objects from a Context supplied by a provider.
 * CastDiscoveryManager_Factory can use such a client.
 */
package com.pellavio.app.chromecast;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChromecastV2Client_Factory implements Factory<ChromecastV2Client> {
  private final Provider<Context> contextProvider;

  public ChromecastV2Client_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ChromecastV2Client get() {
    // Asks the provider for a Context on every call, so the Context is never stored inside this
    // factory.
    return newInstance(contextProvider.get());
  }

  public static ChromecastV2Client_Factory create(Provider<Context> contextProvider) {
    return new ChromecastV2Client_Factory(contextProvider);
  }

  public static ChromecastV2Client newInstance(Context context) {
    // Builds a new client on every call. This factory does not cache it.
    return new ChromecastV2Client(context);
  }
}
