/*
 * Supplies MediaCache instances to Dagger by reading a Context and an OkHttpClient from held
 * providers and passing them to the MediaCache constructor. get reads both providers on every call
 * and builds a new MediaCache, so any sharing must come from the binding's scope rather than from
 * this class.
 */
package com.pellavio.app;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MediaCache_Factory implements Factory<MediaCache> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public MediaCache_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  // Context is read before the HTTP client; each call yields a new MediaCache.
  @Override
  public MediaCache get() {
    return newInstance(contextProvider.get(), okHttpClientProvider.get());
  }

  public static MediaCache_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new MediaCache_Factory(contextProvider, okHttpClientProvider);
  }

  // Plain constructor call that other code can use with values supplied directly.
  public static MediaCache newInstance(Context context, OkHttpClient okHttpClient) {
    return new MediaCache(context, okHttpClient);
  }
}
