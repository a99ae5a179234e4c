/*
 * Assembles an IrisPushProvider from a Context, ApiService, TokenManager and IrisConnection.
 * Unlike the IrisConnection factory, get() resolves every provider, the IrisConnection one
 * included, before calling the constructor, so each IrisPushProvider receives a concrete
 * connection at construction time.
 */
package com.pellavio.app.push;

import android.content.Context;

import com.pellavio.app.data.network.ApiService;
import com.pellavio.app.data.network.TokenManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IrisPushProvider_Factory implements Factory<IrisPushProvider> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<IrisConnection> irisConnectionProvider;

  public IrisPushProvider_Factory(Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider, Provider<TokenManager> tokenManagerProvider,
      Provider<IrisConnection> irisConnectionProvider) {
    this.contextProvider = contextProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.irisConnectionProvider = irisConnectionProvider;
  }

  @Override
  public IrisPushProvider get() {
    // The IrisConnection provider is called on every get(); whether two IrisPushProvider instances
    // share one connection depends on how that provider is scoped.
    return newInstance(contextProvider.get(), apiServiceProvider.get(), tokenManagerProvider.get(), irisConnectionProvider.get());
  }

  public static IrisPushProvider_Factory create(Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider, Provider<TokenManager> tokenManagerProvider,
      Provider<IrisConnection> irisConnectionProvider) {
    return new IrisPushProvider_Factory(contextProvider, apiServiceProvider, tokenManagerProvider, irisConnectionProvider);
  }

  /**
   * Lets callers that already hold all four dependencies build an IrisPushProvider without going
   * through the providers.
   */
  public static IrisPushProvider newInstance(Context context, ApiService apiService,
      TokenManager tokenManager, IrisConnection irisConnection) {
    return new IrisPushProvider(context, apiService, tokenManager, irisConnection);
  }
}
