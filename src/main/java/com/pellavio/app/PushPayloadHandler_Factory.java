/*
 * Builds PushPayloadHandler objects by constructor injection. The factory holds one provider per
 * constructor parameter, and get resolves all ten and passes them to newInstance, which calls the
 * constructor. create is the static way to build the factory, and newInstance lets a caller that
 * already has the ten values skip the providers. The factory keeps no handler itself, so any reuse
 * of a single PushPayloadHandler comes from whatever wraps this factory.
 */
package com.pellavio.app;

import android.content.Context;

import com.pellavio.app.data.local.ContactDao;
import com.pellavio.app.data.local.GroupDao;
import com.pellavio.app.data.local.GroupSenderKeyDao;
import com.pellavio.app.data.local.MessageDao;
import com.pellavio.app.data.local.UserDao;
import com.pellavio.app.data.local.UserPreferencesRepository;
import com.pellavio.app.data.network.ApiService;
import com.pellavio.app.data.network.TokenManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PushPayloadHandler_Factory implements Factory<PushPayloadHandler> {
  /**
   * One provider for each PushPayloadHandler constructor parameter, declared in the same order the
   * constructor takes them.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<GroupSenderKeyDao> groupSenderKeyDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<UserPreferencesRepository> prefsRepositoryProvider;

  private final Provider<UserDao> userDaoProvider;

  /**
   * Only stores the providers; nothing is resolved until get is called.
   */
  public PushPayloadHandler_Factory(Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<ContactDao> contactDaoProvider,
      Provider<GroupDao> groupDaoProvider, Provider<GroupSenderKeyDao> groupSenderKeyDaoProvider,
      Provider<MessageDao> messageDaoProvider,
      Provider<UserPreferencesRepository> prefsRepositoryProvider,
      Provider<UserDao> userDaoProvider) {
    this.contextProvider = contextProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.groupDaoProvider = groupDaoProvider;
    this.groupSenderKeyDaoProvider = groupSenderKeyDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.prefsRepositoryProvider = prefsRepositoryProvider;
    this.userDaoProvider = userDaoProvider;
  }

  @Override
  public PushPayloadHandler get() {
    // Every call resolves all ten providers and constructs a new handler, passing the values in
    // constructor order from context first to userDao last.
    return newInstance(contextProvider.get(), apiServiceProvider.get(), notificationHelperProvider.get(), tokenManagerProvider.get(), contactDaoProvider.get(), groupDaoProvider.get(), groupSenderKeyDaoProvider.get(), messageDaoProvider.get(), prefsRepositoryProvider.get(), userDaoProvider.get());
  }

  /**
   * Static equivalent of the constructor; it resolves nothing either.
   */
  public static PushPayloadHandler_Factory create(Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<ContactDao> contactDaoProvider,
      Provider<GroupDao> groupDaoProvider, Provider<GroupSenderKeyDao> groupSenderKeyDaoProvider,
      Provider<MessageDao> messageDaoProvider,
      Provider<UserPreferencesRepository> prefsRepositoryProvider,
      Provider<UserDao> userDaoProvider) {
    return new PushPayloadHandler_Factory(contextProvider, apiServiceProvider, notificationHelperProvider, tokenManagerProvider, contactDaoProvider, groupDaoProvider, groupSenderKeyDaoProvider, messageDaoProvider, prefsRepositoryProvider, userDaoProvider);
  }

  /**
   * A plain constructor call with no checks of its own, so any validation of the ten arguments is
   * left to the PushPayloadHandler constructor.
   */
  public static PushPayloadHandler newInstance(Context context, ApiService apiService,
      NotificationHelper notificationHelper, TokenManager tokenManager, ContactDao contactDao,
      GroupDao groupDao, GroupSenderKeyDao groupSenderKeyDao, MessageDao messageDao,
      UserPreferencesRepository prefsRepository, UserDao userDao) {
    return new PushPayloadHandler(context, apiService, notificationHelper, tokenManager, contactDao, groupDao, groupSenderKeyDao, messageDao, prefsRepository, userDao);
  }
}
