/*
 * get() pulls the application context and the default OkHttpClient from their providers and passes
 * both to NetworkModule.provideImageLoader, which builds a Coil loader with crossfade on that
 * client. Image requests therefore pass through the same token interceptor, failover and Tor proxy
 * selector as the API calls.
 */
package com.pellavio.app.di;

import android.content.Context;
import coil.ImageLoader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Builds the image loader on the default client. The component keeps the result as a singleton.
 */
public final class NetworkModule_ProvideImageLoaderFactory implements Factory<ImageLoader> {
  private final Provider<Context> contextProvider;

  /**
   * This is the unqualified client, that is the default one, not the "plain" client without the
   * token interceptor.
   */
  private final Provider<OkHttpClient> clientProvider;

  public NetworkModule_ProvideImageLoaderFactory(Provider<Context> contextProvider, Provider<OkHttpClient> clientProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public ImageLoader get() {
    return provideImageLoader(contextProvider.get(), clientProvider.get());
  }

  public static NetworkModule_ProvideImageLoaderFactory create(Provider<Context> contextProvider, Provider<OkHttpClient> clientProvider) {
    return new NetworkModule_ProvideImageLoaderFactory(contextProvider, clientProvider);
  }

  public static ImageLoader provideImageLoader(Context context, OkHttpClient client) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideImageLoader(context, client));
  }
}
