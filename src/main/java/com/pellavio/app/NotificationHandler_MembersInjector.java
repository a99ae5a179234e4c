/*
 * Fills the dependency fields of a NotificationHandler that already exists, which is how Dagger
 * injects objects it does not construct itself. The constructor and create only store the eight
 * providers, so nothing is resolved when the injector is built. injectMembers asks each provider
 * once and passes the result to the matching static inject method. Each static method assigns
 * exactly one field, so it can also be called on its own to set a single dependency.
 */
package com.pellavio.app;

import com.pellavio.app.data.local.ContactDao;
import com.pellavio.app.data.local.GroupDao;
import com.pellavio.app.data.local.MessageDao;
import com.pellavio.app.data.network.TokenManager;
import com.pellavio.app.data.network.WebSocketManager;
import com.pellavio.app.push.IrisConnection;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NotificationHandler_MembersInjector implements MembersInjector<NotificationHandler> {
  /**
   * Providers are kept instead of values, so each injectMembers call resolves them again; whether
   * that yields a new object or a shared one depends on how the binding is scoped.
   */
  private final Provider<WebSocketManager> webSocketManagerProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<IrisConnection> irisConnectionProvider;

  private final Provider<PushPayloadHandler> pushPayloadHandlerProvider;

  /**
   * Only stores the providers; no dependency is created or looked up here.
   */
  public NotificationHandler_MembersInjector(
      Provider<WebSocketManager> webSocketManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<ContactDao> contactDaoProvider, Provider<MessageDao> messageDaoProvider,
      Provider<GroupDao> groupDaoProvider, Provider<TokenManager> tokenManagerProvider,
      Provider<IrisConnection> irisConnectionProvider,
      Provider<PushPayloadHandler> pushPayloadHandlerProvider) {
    this.webSocketManagerProvider = webSocketManagerProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.groupDaoProvider = groupDaoProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.irisConnectionProvider = irisConnectionProvider;
    this.pushPayloadHandlerProvider = pushPayloadHandlerProvider;
  }

  /**
   * Same as calling the constructor, but the result is typed as MembersInjector so callers depend
   * only on injectMembers.
   */
  public static MembersInjector<NotificationHandler> create(
      Provider<WebSocketManager> webSocketManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<ContactDao> contactDaoProvider, Provider<MessageDao> messageDaoProvider,
      Provider<GroupDao> groupDaoProvider, Provider<TokenManager> tokenManagerProvider,
      Provider<IrisConnection> irisConnectionProvider,
      Provider<PushPayloadHandler> pushPayloadHandlerProvider) {
    return new NotificationHandler_MembersInjector(webSocketManagerProvider, notificationHelperProvider, contactDaoProvider, messageDaoProvider, groupDaoProvider, tokenManagerProvider, irisConnectionProvider, pushPayloadHandlerProvider);
  }

  /**
   * The instance must be non-null, because every inject method dereferences it to write a field.
   */
  @Override
  public void injectMembers(NotificationHandler instance) {
    // Fields are written one after another in this order; if a provider throws, the fields set
    // before it stay assigned and the later ones remain untouched.
    injectWebSocketManager(instance, webSocketManagerProvider.get());
    injectNotificationHelper(instance, notificationHelperProvider.get());
    injectContactDao(instance, contactDaoProvider.get());
    injectMessageDao(instance, messageDaoProvider.get());
    injectGroupDao(instance, groupDaoProvider.get());
    injectTokenManager(instance, tokenManagerProvider.get());
    injectIrisConnection(instance, irisConnectionProvider.get());
    injectPushPayloadHandler(instance, pushPayloadHandlerProvider.get());
  }

  public static void injectWebSocketManager(NotificationHandler instance,
      WebSocketManager webSocketManager) {
    // Writes the field directly, so webSocketManager in NotificationHandler must be visible from
    // this package; the same holds for every field set by the methods below.
    instance.webSocketManager = webSocketManager;
  }

  public static void injectNotificationHelper(NotificationHandler instance,
      NotificationHelper notificationHelper) {
    instance.notificationHelper = notificationHelper;
  }

  public static void injectContactDao(NotificationHandler instance, ContactDao contactDao) {
    instance.contactDao = contactDao;
  }

  public static void injectMessageDao(NotificationHandler instance, MessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectGroupDao(NotificationHandler instance, GroupDao groupDao) {
    instance.groupDao = groupDao;
  }

  public static void injectTokenManager(NotificationHandler instance, TokenManager tokenManager) {
    instance.tokenManager = tokenManager;
  }

  public static void injectIrisConnection(NotificationHandler instance,
      IrisConnection irisConnection) {
    instance.irisConnection = irisConnection;
  }

  public static void injectPushPayloadHandler(NotificationHandler instance,
      PushPayloadHandler pushPayloadHandler) {
    instance.pushPayloadHandler = pushPayloadHandler;
  }
}
