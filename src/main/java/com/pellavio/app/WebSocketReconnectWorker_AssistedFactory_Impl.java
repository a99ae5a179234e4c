/*
 * Implements the assisted factory for WebSocketReconnectWorker by passing the caller-supplied
 * Context and WorkerParameters to a WebSocketReconnectWorker_Factory, which adds the injected
 * dependencies. Both static methods wrap a new instance in an InstanceFactory so that it can be
 * bound as a provider.
 */
package com.pellavio.app;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class WebSocketReconnectWorker_AssistedFactory_Impl implements WebSocketReconnectWorker_AssistedFactory {
  private final WebSocketReconnectWorker_Factory delegateFactory;

  /**
   * The constructor is package-private, so outside code obtains instances through the static
   * methods.
   */
  WebSocketReconnectWorker_AssistedFactory_Impl(WebSocketReconnectWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public WebSocketReconnectWorker create(Context appContext, WorkerParameters workerParams) {
    // Only the two runtime arguments pass through here. The delegate fetches the other six
    // dependencies itself.
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<WebSocketReconnectWorker_AssistedFactory> create(
      WebSocketReconnectWorker_Factory delegateFactory) {
    return InstanceFactory.create(new WebSocketReconnectWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<WebSocketReconnectWorker_AssistedFactory> createFactoryProvider(
      WebSocketReconnectWorker_Factory delegateFactory) {
    return InstanceFactory.create(new WebSocketReconnectWorker_AssistedFactory_Impl(delegateFactory));
  }
}
