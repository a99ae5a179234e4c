/*
 * Supplies an OkHttpClient from NetworkModule.INSTANCE.providePlainOkHttpClient; the factory needs
 * no dependencies, so a single instance is reused through a lazy holder.
 */
package com.pellavio.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvidePlainOkHttpClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return providePlainOkHttpClient();
  }

  public static NetworkModule_ProvidePlainOkHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient providePlainOkHttpClient() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.providePlainOkHttpClient());
  }

  /**
   * The nested holder defers creating the shared factory until create() first touches it, relying
   * on class initialisation for one-time, thread-safe setup.
   */
  private static final class InstanceHolder {
    private static final NetworkModule_ProvidePlainOkHttpClientFactory INSTANCE = new NetworkModule_ProvidePlainOkHttpClientFactory();
  }
}
