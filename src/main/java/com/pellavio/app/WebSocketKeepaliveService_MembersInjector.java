/*
 * Fills the webSocketManager field of an already constructed WebSocketKeepaliveService, taking the
 * value from a provider that it holds but does not call at construction.
 */
package com.pellavio.app;

import com.pellavio.app.data.network.WebSocketManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WebSocketKeepaliveService_MembersInjector implements MembersInjector<WebSocketKeepaliveService> {
  private final Provider<WebSocketManager> webSocketManagerProvider;

  public WebSocketKeepaliveService_MembersInjector(
      Provider<WebSocketManager> webSocketManagerProvider) {
    this.webSocketManagerProvider = webSocketManagerProvider;
  }

  public static MembersInjector<WebSocketKeepaliveService> create(
      Provider<WebSocketManager> webSocketManagerProvider) {
    return new WebSocketKeepaliveService_MembersInjector(webSocketManagerProvider);
  }

  @Override
  public void injectMembers(WebSocketKeepaliveService instance) {
    // Calls get() again on every injection, so each service instance receives whatever the
    // provider yields at that moment.
    injectWebSocketManager(instance, webSocketManagerProvider.get());
  }

  public static void injectWebSocketManager(WebSocketKeepaliveService instance,
      WebSocketManager webSocketManager) {
    // Writes the field directly, so the field must not be private.
    instance.webSocketManager = webSocketManager;
  }
}
