/*
 * Creates CastDiscoveryManager objects around a ChromecastV2Client that is drawn from a provider.
 * That client can itself come from ChromecastV2Client_Factory, which builds it from a Context.
 */
package com.pellavio.app.cast;

import com.pellavio.app.chromecast.ChromecastV2Client;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CastDiscoveryManager_Factory implements Factory<CastDiscoveryManager> {
  private final Provider<ChromecastV2Client> v2Provider;

  public CastDiscoveryManager_Factory(Provider<ChromecastV2Client> v2Provider) {
    this.v2Provider = v2Provider;
  }

  @Override
  public CastDiscoveryManager get() {
    // The client is resolved only when an instance is requested, not when the factory is built.
    return newInstance(v2Provider.get());
  }

  public static CastDiscoveryManager_Factory create(Provider<ChromecastV2Client> v2Provider) {
    return new CastDiscoveryManager_Factory(v2Provider);
  }

  /**
   * Passes the client straight to the constructor, without wrapping or checking it.
   */
  public static CastDiscoveryManager newInstance(ChromecastV2Client v2) {
    return new CastDiscoveryManager(v2);
  }
}
