/*
 * Builds IrisConnection objects from five injected dependencies: get() resolves the Context,
 * OkHttpClient, PushPayloadHandler and TokenManager providers at once and passes them to
 * newInstance, which calls the IrisConnection constructor. The PushProvider provider is forwarded
 * unresolved, so IrisConnection can obtain a PushProvider later rather than at construction.
 */
package com.pellavio.app.push;

import android.content.Context;

import com.pellavio.app.PushPayloadHandler;
import com.pellavio.app.data.network.TokenManager;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class IrisConnection_Factory implements Factory<IrisConnection> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<PushPayloadHandler> pushPayloadHandlerProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  /**
   * Passed on unresolved, so no PushProvider is obtained when an IrisConnection is built;
   * IrisConnection decides when, or whether, to call get() on it.
   */
  private final Provider<PushProvider> pushProvider;

  public IrisConnection_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider,
      Provider<PushPayloadHandler> pushPayloadHandlerProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<PushProvider> pushProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.pushPayloadHandlerProvider = pushPayloadHandlerProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.pushProvider = pushProvider;
  }

  @Override
  public IrisConnection get() {
    return newInstance(contextProvider.get(), clientProvider.get(), pushPayloadHandlerProvider.get(), tokenManagerProvider.get(), pushProvider);
  }

  public static IrisConnection_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider,
      Provider<PushPayloadHandler> pushPayloadHandlerProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<PushProvider> pushProvider) {
    return new IrisConnection_Factory(contextProvider, clientProvider, pushPayloadHandlerProvider, tokenManagerProvider, pushProvider);
  }

  /**
   * The static form takes plain instances for four dependencies, but the PushProvider must still
   * be passed as a Provider.
   */
  public static IrisConnection newInstance(Context context, OkHttpClient client,
      PushPayloadHandler pushPayloadHandler, TokenManager tokenManager,
      Provider<PushProvider> pushProvider) {
    return new IrisConnection(context, client, pushPayloadHandler, tokenManager, pushProvider);
  }
}
