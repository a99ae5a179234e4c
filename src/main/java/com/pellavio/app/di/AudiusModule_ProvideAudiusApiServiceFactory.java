/*
 * Supplies AudiusApiService instances for injection: get() resolves an OkHttpClient from the
 * stored provider and passes it to AudiusModule.INSTANCE.provideAudiusApiService through the
 * static method.
 */
package com.pellavio.app.di;

import com.pellavio.app.data.network.AudiusApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AudiusModule_ProvideAudiusApiServiceFactory implements Factory<AudiusApiService> {
  private final Provider<OkHttpClient> clientProvider;

  public AudiusModule_ProvideAudiusApiServiceFactory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public AudiusApiService get() {
    return provideAudiusApiService(clientProvider.get());
  }

  public static AudiusModule_ProvideAudiusApiServiceFactory create(
      Provider<OkHttpClient> clientProvider) {
    return new AudiusModule_ProvideAudiusApiServiceFactory(clientProvider);
  }

  public static AudiusApiService provideAudiusApiService(OkHttpClient client) {
    // A null return from the module method raises an exception here instead of reaching the
    // injection site, and each get() calls the module again.
    return Preconditions.checkNotNullFromProvides(AudiusModule.INSTANCE.provideAudiusApiService(client));
  }
}
