/*
 * Builds WebSocketReconnectWorker instances by combining two runtime arguments, a Context and
 * WorkerParameters, with six dependencies that it holds as providers. get() resolves every
 * provider and passes all eight values to newInstance, which calls the worker constructor. The
 * class does not implement Factory, because the worker needs values that are known only when a
 * worker is requested. WebSocketReconnectWorker_AssistedFactory_Impl delegates to get() for that
 * reason.
 */
package com.pellavio.app;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.pellavio.app.data.local.MessageDao;
import com.pellavio.app.data.local.UserDao;
import com.pellavio.app.data.network.ApiService;
import com.pellavio.app.data.network.TokenManager;
import com.pellavio.app.data.network.WebSocketManager;

import javax.inject.Provider;

public final class WebSocketReconnectWorker_Factory {
  private final Provider<WebSocketManager> webSocketManagerProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<UserDao> userDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  /**
   * Stores the providers without calling them, so no dependency is resolved until get() runs.
   */
  public WebSocketReconnectWorker_Factory(Provider<WebSocketManager> webSocketManagerProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<ApiService> apiServiceProvider,
      Provider<NotificationHelper> notificationHelperProvider, Provider<UserDao> userDaoProvider,
      Provider<MessageDao> messageDaoProvider) {
    this.webSocketManagerProvider = webSocketManagerProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.userDaoProvider = userDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
  }

  public WebSocketReconnectWorker get(Context appContext, WorkerParameters workerParams) {
    // Every call queries all six providers again. Their order here must match the parameter order
    // of newInstance.
    return newInstance(appContext, workerParams, webSocketManagerProvider.get(), tokenManagerProvider.get(), apiServiceProvider.get(), notificationHelperProvider.get(), userDaoProvider.get(), messageDaoProvider.get());
  }

  public static WebSocketReconnectWorker_Factory create(
      Provider<WebSocketManager> webSocketManagerProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<ApiService> apiServiceProvider,
      Provider<NotificationHelper> notificationHelperProvider, Provider<UserDao> userDaoProvider,
      Provider<MessageDao> messageDaoProvider) {
    // Returns a new factory on each call. Nothing is cached at this level.
    return new WebSocketReconnectWorker_Factory(webSocketManagerProvider, tokenManagerProvider, apiServiceProvider, notificationHelperProvider, userDaoProvider, messageDaoProvider);
  }

  public static WebSocketReconnectWorker newInstance(Context appContext,
      WorkerParameters workerParams, WebSocketManager webSocketManager, TokenManager tokenManager,
      ApiService apiService, NotificationHelper notificationHelper, UserDao userDao,
      MessageDao messageDao) {
    // The arguments follow the worker constructor: the context, the parameters, and then the six
    // dependencies in the same order as the fields.
    return new WebSocketReconnectWorker(appContext, workerParams, webSocketManager, tokenManager, apiService, notificationHelper, userDao, messageDao);
  }
}
