/*
 * Declares the hook that a component uses to inject WebSocketKeepaliveService instances.
 */
package com.pellavio.app;

public interface WebSocketKeepaliveService_GeneratedInjector {
  void injectWebSocketKeepaliveService(WebSocketKeepaliveService webSocketKeepaliveService);
}
