/*
 * Creates WebSocketManager objects from an OkHttpClient and a TokenManager, both pulled from
 * providers each time get() runs. The constructor stores the two providers untouched, so neither
 * dependency is resolved before an instance is requested. Because this class is a Factory, it can
 * serve as the WebSocketManager provider that the keepalive service injector and the reconnect
 * worker factory consume.
 */
package com.pellavio.app.data.network;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class WebSocketManager_Factory implements Factory<WebSocketManager> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  public WebSocketManager_Factory(Provider<OkHttpClient> clientProvider,
      Provider<TokenManager> tokenManagerProvider) {
    // Only references are kept here. No client or token manager is created yet.
    this.clientProvider = clientProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public WebSocketManager get() {
    // The client comes first and the token manager second, matching the parameter order of
    // newInstance and the WebSocketManager constructor.
    return newInstance(clientProvider.get(), tokenManagerProvider.get());
  }

  public static WebSocketManager_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<TokenManager> tokenManagerProvider) {
    return new WebSocketManager_Factory(clientProvider, tokenManagerProvider);
  }

  public static WebSocketManager newInstance(OkHttpClient client, TokenManager tokenManager) {
    // Builds a new manager on every call, with no caching at this level.
    return new WebSocketManager(client, tokenManager);
  }
}
