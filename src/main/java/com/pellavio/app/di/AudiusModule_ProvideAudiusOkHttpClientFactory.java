/*
 * Supplies an OkHttpClient from AudiusModule.INSTANCE with no inputs, so one stateless factory
 * instance is shared through a lazily initialised holder class.
 */
package com.pellavio.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class AudiusModule_ProvideAudiusOkHttpClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return provideAudiusOkHttpClient();
  }

  public static AudiusModule_ProvideAudiusOkHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideAudiusOkHttpClient() {
    // Every get() calls the module again, and a null return is rejected with an exception rather
    // than passed on.
    return Preconditions.checkNotNullFromProvides(AudiusModule.INSTANCE.provideAudiusOkHttpClient());
  }

  private static final class InstanceHolder {
    private static final AudiusModule_ProvideAudiusOkHttpClientFactory INSTANCE = new AudiusModule_ProvideAudiusOkHttpClientFactory();
  }
}
