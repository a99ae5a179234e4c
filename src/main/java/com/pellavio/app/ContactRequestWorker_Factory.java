/*
 * Builds ContactRequestWorker objects by combining the run-time Context and WorkerParameters with
 * an ApiService, a TokenManager and a NotificationHelper taken from held providers. The assisted
 * factory implementation calls get, while newInstance is the plain constructor call that tests or
 * other code can use with values supplied directly.
 */
package com.pellavio.app;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.pellavio.app.data.network.ApiService;
import com.pellavio.app.data.network.TokenManager;

import javax.inject.Provider;

public final class ContactRequestWorker_Factory {
  /**
   * One provider per injected constructor argument; they are read only inside get, so each new
   * worker receives whatever the providers return at that moment.
   */
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  public ContactRequestWorker_Factory(Provider<ApiService> apiServiceProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.notificationHelperProvider = notificationHelperProvider;
  }

  /**
   * Providers are read in argument order, API service, then token manager, then notification
   * helper, once per worker built.
   */
  public ContactRequestWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, apiServiceProvider.get(), tokenManagerProvider.get(), notificationHelperProvider.get());
  }

  public static ContactRequestWorker_Factory create(Provider<ApiService> apiServiceProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider) {
    return new ContactRequestWorker_Factory(apiServiceProvider, tokenManagerProvider, notificationHelperProvider);
  }

  /**
   * Constructs a fresh worker with no caching; argument order must match the worker's constructor.
   */
  public static ContactRequestWorker newInstance(Context context, WorkerParameters params,
      ApiService apiService, TokenManager tokenManager, NotificationHelper notificationHelper) {
    return new ContactRequestWorker(context, params, apiService, tokenManager, notificationHelper);
  }
}
