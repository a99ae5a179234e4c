/*
 * Hands the unqualified OkHttpClient from its provider to NetworkModule.provideApiService, which
 * builds a Retrofit service on API_BASE_URL. That client carries the session-token interceptor,
 * the home-server failover and the Tor proxy selector, so every ApiService call goes through them.
 */
package com.pellavio.app.di;

import com.pellavio.app.data.network.ApiService;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Builds the backend API on the default client. The component keeps the result as a singleton.
 */
public final class NetworkModule_ProvideApiServiceFactory implements Factory<ApiService> {
  private final Provider<OkHttpClient> clientProvider;

  public NetworkModule_ProvideApiServiceFactory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public ApiService get() {
    return provideApiService(clientProvider.get());
  }

  public static NetworkModule_ProvideApiServiceFactory create(Provider<OkHttpClient> clientProvider) {
    return new NetworkModule_ProvideApiServiceFactory(clientProvider);
  }

  public static ApiService provideApiService(OkHttpClient client) {
    // A null from the module fails here with an exception instead of being injected.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideApiService(client));
  }
}
