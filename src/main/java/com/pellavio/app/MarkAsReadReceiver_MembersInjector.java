/*
 * Performs field injection on an existing MarkAsReadReceiver, giving it the WebSocket manager
 * along with the message, user, contact and group DAOs. The constructor stores one provider per
 * field, injectMembers reads each provider and passes the value to a matching static setter, and
 * the setters can also be called directly with values supplied by hand. Fields are assigned
 * directly, so they must remain non-private and visible from this package.
 */
package com.pellavio.app;

import com.pellavio.app.data.local.ContactDao;
import com.pellavio.app.data.local.GroupDao;
import com.pellavio.app.data.local.MessageDao;
import com.pellavio.app.data.local.UserDao;
import com.pellavio.app.data.network.WebSocketManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Silences unchecked and raw type warnings that the provider generics would otherwise raise.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MarkAsReadReceiver_MembersInjector implements MembersInjector<MarkAsReadReceiver> {
  // Providers are held instead of values, so each injectMembers call fetches values afresh
  // according to each binding's scope.
  private final Provider<WebSocketManager> webSocketManagerProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<UserDao> userDaoProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<GroupDao> groupDaoProvider;

  public MarkAsReadReceiver_MembersInjector(Provider<WebSocketManager> webSocketManagerProvider,
      Provider<MessageDao> messageDaoProvider, Provider<UserDao> userDaoProvider,
      Provider<ContactDao> contactDaoProvider, Provider<GroupDao> groupDaoProvider) {
    this.webSocketManagerProvider = webSocketManagerProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.userDaoProvider = userDaoProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.groupDaoProvider = groupDaoProvider;
  }

  // Static entry point that builds an injector from the five providers, in the same order as the
  // constructor.
  public static MembersInjector<MarkAsReadReceiver> create(
      Provider<WebSocketManager> webSocketManagerProvider,
      Provider<MessageDao> messageDaoProvider, Provider<UserDao> userDaoProvider,
      Provider<ContactDao> contactDaoProvider, Provider<GroupDao> groupDaoProvider) {
    return new MarkAsReadReceiver_MembersInjector(webSocketManagerProvider, messageDaoProvider, userDaoProvider, contactDaoProvider, groupDaoProvider);
  }

  // Reads each provider once per instance in a fixed order, WebSocket manager first and group DAO
  // last; a provider that throws leaves the earlier fields set and the later ones untouched.
  @Override
  public void injectMembers(MarkAsReadReceiver instance) {
    injectWebSocketManager(instance, webSocketManagerProvider.get());
    injectMessageDao(instance, messageDaoProvider.get());
    injectUserDao(instance, userDaoProvider.get());
    injectContactDao(instance, contactDaoProvider.get());
    injectGroupDao(instance, groupDaoProvider.get());
  }

  // Each static setter writes exactly one field of the given instance and does nothing else.
  public static void injectWebSocketManager(MarkAsReadReceiver instance,
      WebSocketManager webSocketManager) {
    instance.webSocketManager = webSocketManager;
  }

  public static void injectMessageDao(MarkAsReadReceiver instance, MessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectUserDao(MarkAsReadReceiver instance, UserDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectContactDao(MarkAsReadReceiver instance, ContactDao contactDao) {
    instance.contactDao = contactDao;
  }

  public static void injectGroupDao(MarkAsReadReceiver instance, GroupDao groupDao) {
    instance.groupDao = groupDao;
  }
}
