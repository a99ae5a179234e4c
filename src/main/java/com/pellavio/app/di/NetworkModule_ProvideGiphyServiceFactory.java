/*
 * Builds a GiphyService for injection from the OkHttpClient supplied by the stored provider,
 * delegating to NetworkModule.INSTANCE.provideGiphyService and rejecting a null result.
 */
package com.pellavio.app.di;

import com.pellavio.app.data.network.GiphyService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideGiphyServiceFactory implements Factory<GiphyService> {
  /**
   * Which OkHttpClient reaches the Giphy service is decided by the provider passed to create() or
   * the constructor; this class only forwards what it yields.
   */
  private final Provider<OkHttpClient> plainClientProvider;

  public NetworkModule_ProvideGiphyServiceFactory(Provider<OkHttpClient> plainClientProvider) {
    this.plainClientProvider = plainClientProvider;
  }

  @Override
  public GiphyService get() {
    return provideGiphyService(plainClientProvider.get());
  }

  public static NetworkModule_ProvideGiphyServiceFactory create(
      Provider<OkHttpClient> plainClientProvider) {
    return new NetworkModule_ProvideGiphyServiceFactory(plainClientProvider);
  }

  public static GiphyService provideGiphyService(OkHttpClient plainClient) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideGiphyService(plainClient));
  }
}
