/*
 * Builds MusicSearchViewModel instances for Dagger. The factory stores one Provider per
 * constructor argument, and each get call pulls a value from all four and passes them to the
 * constructor through newInstance. create wraps four providers in a new factory. newInstance lets
 * code that already holds the four values build the view model without any providers.
 */
package com.pellavio.app.ui.viewmodel;

import android.content.Context;

import com.pellavio.app.data.network.ApiService;
import com.pellavio.app.data.network.AudiusApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class MusicSearchViewModel_Factory implements Factory<MusicSearchViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<AudiusApiService> audiusApiServiceProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<OkHttpClient> audiusHttpClientProvider;

  public MusicSearchViewModel_Factory(Provider<Context> appContextProvider,
      Provider<AudiusApiService> audiusApiServiceProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<OkHttpClient> audiusHttpClientProvider) {
    this.appContextProvider = appContextProvider;
    this.audiusApiServiceProvider = audiusApiServiceProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.audiusHttpClientProvider = audiusHttpClientProvider;
  }

  @Override
  public MusicSearchViewModel get() {
    // Every call asks each provider again and constructs a new view model, so two get calls never
    // return the same instance. Whether the dependencies inside are shared depends on the
    // providers' own scopes.
    return newInstance(appContextProvider.get(), audiusApiServiceProvider.get(), apiServiceProvider.get(), audiusHttpClientProvider.get());
  }

  public static MusicSearchViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<AudiusApiService> audiusApiServiceProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<OkHttpClient> audiusHttpClientProvider) {
    return new MusicSearchViewModel_Factory(appContextProvider, audiusApiServiceProvider, apiServiceProvider, audiusHttpClientProvider);
  }

  public static MusicSearchViewModel newInstance(Context appContext,
      AudiusApiService audiusApiService, ApiService apiService, OkHttpClient audiusHttpClient) {
    return new MusicSearchViewModel(appContext, audiusApiService, apiService, audiusHttpClient);
  }
}
