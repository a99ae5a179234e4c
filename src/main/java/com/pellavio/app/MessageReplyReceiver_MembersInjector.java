/*
 * Performs field injection on an existing MessageReplyReceiver, giving it the WebSocket manager,
 * the message DAO and the user DAO. The constructor stores three providers, injectMembers reads
 * each one and passes the value to a static setter, and those setters can also be called directly.
 * Fields are assigned directly, so they must remain non-private and visible from this package.
 */
package com.pellavio.app;

import com.pellavio.app.data.local.MessageDao;
import com.pellavio.app.data.local.UserDao;
import com.pellavio.app.data.network.WebSocketManager;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MessageReplyReceiver_MembersInjector implements MembersInjector<MessageReplyReceiver> {
  // Providers are held instead of values, so each injection fetches values afresh according to the
  // binding's scope.
  private final Provider<WebSocketManager> webSocketManagerProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<UserDao> userDaoProvider;

  public MessageReplyReceiver_MembersInjector(Provider<WebSocketManager> webSocketManagerProvider,
      Provider<MessageDao> messageDaoProvider, Provider<UserDao> userDaoProvider) {
    this.webSocketManagerProvider = webSocketManagerProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.userDaoProvider = userDaoProvider;
  }

  public static MembersInjector<MessageReplyReceiver> create(
      Provider<WebSocketManager> webSocketManagerProvider,
      Provider<MessageDao> messageDaoProvider, Provider<UserDao> userDaoProvider) {
    return new MessageReplyReceiver_MembersInjector(webSocketManagerProvider, messageDaoProvider, userDaoProvider);
  }

  // Order is fixed: WebSocket manager, then message DAO, then user DAO; a provider that throws
  // stops the remaining assignments.
  @Override
  public void injectMembers(MessageReplyReceiver instance) {
    injectWebSocketManager(instance, webSocketManagerProvider.get());
    injectMessageDao(instance, messageDaoProvider.get());
    injectUserDao(instance, userDaoProvider.get());
  }

  // Each static setter writes exactly one field of the given instance and does nothing else.
  public static void injectWebSocketManager(MessageReplyReceiver instance,
      WebSocketManager webSocketManager) {
    instance.webSocketManager = webSocketManager;
  }

  public static void injectMessageDao(MessageReplyReceiver instance, MessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectUserDao(MessageReplyReceiver instance, UserDao userDao) {
    instance.userDao = userDao;
  }
}
